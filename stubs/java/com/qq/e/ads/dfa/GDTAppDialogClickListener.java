// A plain stand-in for the GDT SDK (not served by any registry): only what the library calls.
package com.qq.e.ads.dfa;

/** Told which button of the GDT install dialog was pressed. */
public interface GDTAppDialogClickListener {
    void onButtonClick(int button);
}
