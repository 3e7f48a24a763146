/*
 * Maps a server reply to a Gson model: each public field is bound to a JSON key by
 * @SerializedName, and @Expose keeps it when Gson is built to read only exposed fields. Related
 * fields form groups, each with a uses_ number, a URL and sometimes a wait time. Two nested types
 * carry the feature_info object and the extend_menu array.
 */
package kr.velrovio.tools;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BKDeviceInfo {
    @Expose
    @SerializedName("return")
    public Integer ret;

    @Expose
    @SerializedName("retDesc")
    public String retDesc;

    @Expose
    @SerializedName("retDescKor")
    public String retDescKor;

    /**
     * Integer rather than int means a reply without this key leaves the field null, so a caller
     * can tell a missing key from 0. The same holds for every Integer field in this class.
     */
    @Expose
    @SerializedName("uses_customads")
    public Integer uses_customads;

    @Expose
    @SerializedName("customads_url")
    public String customads_url;


    @Expose
    @SerializedName("uses_download")
    public Integer uses_download;

    @Expose
    @SerializedName("download_url")
    public String download_url;

    /**
     * Read into an Integer as sent; this class does no unit conversion or range check.
     */
    @Expose
    @SerializedName("download_waittime")
    public Integer download_waittime;


    @Expose
    @SerializedName("uses_ghost_upload")
    public Integer uses_ghost_upload;

    @Expose
    @SerializedName("ghost_upload_url")
    public String ghost_upload_url;

    @Expose
    @SerializedName("uses_ghost_download")
    public Integer uses_ghost_download;

    @Expose
    @SerializedName("ghost_download_url")
    public String ghost_download_url;

    @Expose
    @SerializedName("ghost_download_waittime")
    public Integer ghost_download_waittime;

    @Expose
    @SerializedName("uses_stream_reward")
    public Integer uses_stream_reward;

    @Expose
    @SerializedName("streamreward_freetime")
    public Integer streamreward_freetime;

    @Expose
    @SerializedName("uses_streamparse_url")
    public Integer uses_streamparse_url;

    @Expose
    @SerializedName("streamparse_url")
    public String streamparse_url;

    @Expose
    @SerializedName("streamparse_url_new")
    public String streamparse_url_new;

    /**
     * Bound to the nested BKFeatureInfo type, so a JSON object under feature_info is read as that
     * type.
     */
    @Expose
    @SerializedName("feature_info")
    public BKFeatureInfo feature_info;

    //부가 메뉴 : 특정 상태에 해당하는 추가 메뉴 출력
    @Expose
    @SerializedName("extend_menu")
    public List<BKExtendMenu> mExtMenu;

    @Expose
    @SerializedName("uses_video_banner")
    public Integer uses_video_banner;

    //이벤트 아이템(video banner)의 타입
    @Expose
    @SerializedName("uses_eventitem")
    public Integer uses_eventitem;

    @Expose
    @SerializedName("eventitem_url")
    public String eventitem_url;

    //이벤트 아이템(video banner)의 메인 타이틀
    @Expose
    @SerializedName("eventitem_main_title")
    public String eventitem_main_title;

    //이벤트 아이템(video banner)의 서브 타이틀
    @Expose
    @SerializedName("eventitem_sub_title")
    public String eventitem_sub_title;

    //이벤트 아이템(video banner)의 image url
    @Expose
    @SerializedName("eventitem_thumb")
    public String eventitem_thumb;

    //이벤트 링크 사용 여부
    @Expose
    @SerializedName("uses_eventlink")
    public Integer uses_eventlink;

    @Expose
    @SerializedName("eventlink_id")
    public String eventlink_id;

    @Expose
    @SerializedName("eventlink_link")
    public String eventlink_link;

    @Expose
    @SerializedName("eventlink_url")
    public String eventlink_url;

    /**
     * Has no fields, so Gson accepts a feature_info object but keeps none of its keys.
     */
    public class BKFeatureInfo {
    }

    /**
     * One extend_menu entry: menu_title is stored in title and menu_url in link, and the list
     * keeps the order of the JSON array.
     */
    public class BKExtendMenu {
        @Expose
        @SerializedName("menu_title")
        public String title;

        @Expose
        @SerializedName("menu_url")
        public String link;
    }

}
