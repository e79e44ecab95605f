/*
 * A Fragment subclass that adds no behaviour of its own.
 */
package com.torlalix.voicemash.ui.baseclip;

import androidx.fragment.app.Fragment;

public class BaseMusicClipRelateFragment extends Fragment {
}
