/*
 * Shared codes for the service protocol: HI_EVENT values go in Message.what, and HI_OPCODE values
 * go in DataUnit.mOpCode.
 */
package com.gardevo.book.service;

/**
 * 服务配置
 *
 */

public class ServConfig {
    public static final int HI_EVENT_NONE = 0x100;
    public static final int HI_EVENT_SIGNUP = 0x101;
    public static final int HI_EVENT_REQUEST = 0x102;
    /**
     * Only the service sends this event, as the what of its replies.
     */
    public static final int HI_EVENT_RESPONSE = 0x103;
    public static final String HI_KEY_OPCODE = "opcode";
    public static final String HI_KEY_CLIENTID = "clientid";
    public static final String HI_KEY_NOVEL = "novel";
    public static final String HI_KEY_CHAPTER = "chapter";
    /**
     * Sent as arg1 of each reply NovelService sends.
     */
    public static final int HI_OPCODE_CODE = 0x00;
    public static final int HI_OPCODE_SIGNUP = 0x01;
    public static final int HI_OPCODE_DEL_NOVELS = 0x02;

    static final int TASK_TYPE_BASE = 0x1100;

}
