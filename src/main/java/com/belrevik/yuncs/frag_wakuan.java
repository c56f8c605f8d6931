/*
 * Only forwards its arguments to frag_fuben and adds no behaviour of its own.
 */
package com.belrevik.yuncs;

/**
 * Settings tab of ftype 3: the checklist page for the "sets" entry whose ty is fty.
 */
public class frag_wakuan extends frag_fuben {
    public frag_wakuan(String js, int zone, int fty) {
        super(js, zone, fty);
    }
}
