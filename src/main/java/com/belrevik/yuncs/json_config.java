package com.belrevik.yuncs;

/**
 * Type of the jc field of frag_fuben and frag_jyzy; nothing reads it yet.
 */
public class json_config {
}
