/*
 * Holds the start-page address and an app identifier as shared constants.
 */
package co.telnofen.bxsdkdemo;

public class Contants {

    //要打开的网址打开
    public static final String url = "http://kc.ketangpai.com/app/index.php?i=1&c=entry&do=index&m=fy_lessonv2";
    public static final String ID = "YOUR_APP_ID";
}
