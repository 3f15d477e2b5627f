/* Stand-in for the host platform: the user's language (the stand-in has one, Chinese). */
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
