/*
 * Holds three constant lookup tables keyed 0 to 3, where one key ties together a web address, an
 * icon resource and a name string resource.
 */
package wl.smartled.music;

import java.util.HashMap;
import java.util.Map;

import wl.smartled.rgb.alitove.R;

public interface MusicSources {

    /**
     * Interface fields are implicitly public, static and final, but the maps stay mutable. Each is
     * filled by the instance initializer of an anonymous HashMap subclass.
     */
    Map<Integer, String> musicUrls = new HashMap<Integer, String>() {{
        put(0, "http://music.baidu.com/home?fr=mo");
        put(1, "https://m.y.qq.com");
        put(2, "http://m.ximalaya.com");
        put(3, "http://web.kugou.com/");
    }};

    Map<Integer, Integer> musicIcons = new HashMap<Integer, Integer>() {{
        put(0, R.drawable.ic_web_baidu); // Baidu
        put(1, R.drawable.ic_web_qq); // QQ
        put(2, R.drawable.ic_web_xmly); // XMLY
        put(3, R.drawable.ic_web_kugou); // KUGOU
    }};

    Map<Integer, Integer> musicNames = new HashMap<Integer, Integer>() {{
        put(0, R.string.string_online_music_baidu); // Baidu
        put(1, R.string.string_online_music_qq); // QQ
        put(2, R.string.string_online_music_xmly); // XMLY
        put(3, R.string.string_online_music_kugou); // KUGOU
    }};
}
