package com.belrevik.yuncs;

/**
 * Settings tab of ftype 0: the checklist page for the "sets" entry whose ty is 0.
 */
public class fragset extends frag_fuben {
    public fragset(String js, int zone) {
        super(js, zone, 0);
    }
}
