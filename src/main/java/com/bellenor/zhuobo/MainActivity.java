/*
 * Builds a form in code for the server address, merchant id and merchant key, prefilled from saved
 * settings. Start saves the trimmed fields. When all three are present, it enables auto-play and
 * starts the playback, keep-alive and overlay services. The overlay needs the draw-over-apps
 * permission: if that is missing, start opens the system settings screen and onResume retries.
 * Stop hands off to LiveTeardown.
 */
package com.bellenor.zhuobo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * 主界面：填写服务器与商户信息，开播 / 收摊。
 */
public class MainActivity extends Activity {

    /**
     * These fields are package-private so the launcher test can fill them in and click the
     * buttons.
     */
    EditText baseUrlInput;
    EditText merchantIdInput;
    EditText merchantKeyInput;
    Button startButton;
    Button stopButton;
    /** 已去申请悬浮窗权限，授权后回到本页再起悬浮条。 */
    private boolean overlayPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);

        baseUrlInput = addInput(root, "服务器地址", InputType.TYPE_TEXT_VARIATION_URI);
        merchantIdInput = addInput(root, "商户ID", InputType.TYPE_TEXT_VARIATION_NORMAL);
        merchantKeyInput = addInput(root, "商户密钥", InputType.TYPE_TEXT_VARIATION_PASSWORD);
        String[] conn = AudioPlaybackService.loadSavedConnection(this);
        if (conn != null) {
            baseUrlInput.setText(conn[0]);
            merchantIdInput.setText(conn[1]);
            merchantKeyInput.setText(conn[2]);
        }

        startButton = new Button(this);
        startButton.setText("开播");
        startButton.setOnClickListener(v -> startLive());
        root.addView(startButton);

        stopButton = new Button(this);
        stopButton.setText("收摊");
        stopButton.setOnClickListener(v -> LiveTeardown.stopLiveServices(this));
        root.addView(stopButton);

        setContentView(root);
    }

    private EditText addInput(LinearLayout root, String hint, int variation) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setSingleLine(true);
        // A variation only takes effect when combined with an input class, hence TYPE_CLASS_TEXT;
        // the password variation masks the key.
        input.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        root.addView(input);
        return input;
    }

    private void startLive() {
        // Values are stored before they are checked, so incomplete input still replaces what was
        // saved; the check then reads back what was just stored.
        AudioPlaybackService.saveConnection(this,
                baseUrlInput.getText().toString().trim(),
                merchantIdInput.getText().toString().trim(),
                merchantKeyInput.getText().toString().trim());
        if (AudioPlaybackService.loadSavedConnection(this) == null) {
            Toast.makeText(this, "请填写服务器地址、商户ID和商户密钥", Toast.LENGTH_SHORT).show();
            return;
        }
        AudioPlaybackService.setAutoPlay(this, true);
        startService(new Intent(this, AudioPlaybackService.class));
        // Started as a foreground service because KeepAliveService calls startForeground in its
        // onCreate, which that kind of start requires.
        startForegroundService(new Intent(this, KeepAliveService.class));
        if (Settings.canDrawOverlays(this)) {
            startService(new Intent(this, StatusOverlayService.class));
        } else {
            // Marks that the overlay still has to be started once the user comes back from the
            // permission screen.
            overlayPending = true;
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag before starting means one grant starts the overlay only once; on an
        // ordinary resume the flag is false and nothing happens.
        if (overlayPending && Settings.canDrawOverlays(this)) {
            overlayPending = false;
            startService(new Intent(this, StatusOverlayService.class));
        }
    }
}
