/*
 * Menu screen whose four buttons each open a separate card screen (MsCardActivity, IcCardActivity,
 * RfCardActivity, UltraCActivity), all with the same fade transition.
 */
package com.calridor.printmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MsIcRfActivity extends BaseNavActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ms_ic_rf);

        setupNav();

        findViewById(R.id.btn_ms_card).setOnClickListener(v -> {
            startActivity(new Intent(this, MsCardActivity.class));
            // Must be called right after startActivity so that the fade applies to this
            // transition.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });

        findViewById(R.id.btn_ic_card).setOnClickListener(v -> {
            startActivity(new Intent(this, IcCardActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });

        findViewById(R.id.btn_rf_card).setOnClickListener(v -> {
            startActivity(new Intent(this, RfCardActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });

        findViewById(R.id.btn_ultrac).setOnClickListener(v -> {
            startActivity(new Intent(this, UltraCActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });
    }
}
