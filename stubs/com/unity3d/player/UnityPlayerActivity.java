// Stand-in for the game engine's (Unity's) activity, which is not part of this project: a plain
// Activity that the privacy gate hands over to, so that the hand-over can be run and tested.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
