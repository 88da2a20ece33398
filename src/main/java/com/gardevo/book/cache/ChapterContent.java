/*
 * Pairs a chapter's content string with a flag marking image content; the one-argument constructor
 * marks the content as not an image.
 */
package com.gardevo.book.cache;

public class ChapterContent
{
    public String mContent;
    public boolean mIsImage;
    
    public ChapterContent()
    {
    }
    
    public ChapterContent(String aContent)
    {
        this(aContent, false);
    }
    
    public ChapterContent(String aContent, boolean bIsImage)
    {
        mContent = aContent;
        mIsImage = bIsImage;
    }
}
