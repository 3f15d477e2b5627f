/* Stand-in for the host platform: the languages; the stand-in's user works in simplified Chinese. */
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US;

    /** The current user's language. */
    public static Lang get() {
        return zh_CN;
    }
}
