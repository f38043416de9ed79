/*
 * Smallest view contract: the screen's argument bundle and its title.
 */
package com.evsafen.android;

import android.os.Bundle;

public interface IView {

    Bundle getBundle();
    void setTitle(CharSequence title);
}
