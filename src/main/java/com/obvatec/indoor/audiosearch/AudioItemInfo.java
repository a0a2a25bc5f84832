/*
 * Plain data record for one audio entry; the adapter displays its number, title and content.
 */
package com.obvatec.indoor.audiosearch;

public class AudioItemInfo {
    public String number;
    public String title;
    public String content;
    public String url;
    public boolean selected;
}
