/*
 * Holds one queued record's text, and the two type codes that tag upload tasks so their results
 * can be told apart.
 */
package com.gardevo.statistics;

/**
 * 数据业务类
 * 
 */
class Entity {
    static final int EVENT_TYPE_UPLOAD_EXISTED_LOG = 5097;
    static final int EVENT_TYPE_UPLOAD_WRITING_LOG = 5098;
    private static final int EVENT_TYPE_BASE = 5096;
    
    String mFormat;
    
    Entity(String aFormat) {
        mFormat = aFormat;
    }
}
