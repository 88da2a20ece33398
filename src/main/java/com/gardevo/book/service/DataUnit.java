/*
 * Carries one request or response between the book service and its clients: an operation code, a
 * request flag, and optional novel, chapter and text payloads.
 */
package com.gardevo.book.service;

import com.gardevo.book.cache.Chapter;
import com.gardevo.book.cache.Novel;

/**
 * 数据请求和回应封装
 *
 */

public final class DataUnit {

    public String mContent;
    public Novel mNovel;
    public Chapter mChapter;
    public int mOpCode;
    /**
     * The service builds its own reply units with false here.
     */
    public boolean mRequest;

    public static DataUnit getUnit(int nOpCode, boolean IsRequest) {
        return new DataUnit(nOpCode, IsRequest);
    }

    private DataUnit(int nOpCode, boolean IsRequest) {
        mRequest = IsRequest;
        mOpCode = nOpCode;
        mNovel = null;
        mChapter = null;
    }
}
