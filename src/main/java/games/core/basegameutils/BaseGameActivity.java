package games.core.basegameutils;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * A cocos2d-x activity that signs in to Google Play Games through mHelper. It does not connect by
 * itself: a subclass calls mHelper.onStart or beginUserInitiatedSignIn when it wants the player
 * signed in, and passes activity results on to mHelper.onActivityResult.
 */
public abstract class BaseGameActivity extends Cocos2dxActivity implements GameHelper.GameHelperListener {

    public GameHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHelper = new GameHelper(this);
        mHelper.setup(this);
    }

    public boolean isSignedIn() {
        return mHelper.isSignedIn();
    }

    public void beginUserInitiatedSignIn() {
        mHelper.beginUserInitiatedSignIn();
    }
}
