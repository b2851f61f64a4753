package jp.jalbevia.common.android.activity;

import android.os.Bundle;

/**
 * Unity が起動するランチャー Activity. 生成時に initialize() を呼ぶ.
 */
public class GameActivity extends GameCoreActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }
}
