package com.calridor.printmanager;

import android.content.Intent;
import android.os.Bundle;

/**
 * 메인 화면
 * 각 기능 화면으로 이동하는 버튼 제공
 */
public class MainActivity extends BaseNavActivity {

    /**
     * Each button starts its screen on top of this one without finishing it, so Back returns here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupNav();

        // 테스트 인쇄 화면 이동
        findViewById(R.id.btn_test_print).setOnClickListener(v ->
                startActivity(new Intent(this, TestPrintActivity.class)));

        // MS/IC/RF 설정 화면 이동
        findViewById(R.id.btn_ms_ic_rf).setOnClickListener(v ->
                startActivity(new Intent(this, MsIcRfActivity.class)));

        // Function 설정 화면 이동
        findViewById(R.id.btn_function).setOnClickListener(v ->
                startActivity(new Intent(this, FunctionActivity.class)));

        // F/W Update 화면 이동
        findViewById(R.id.btn_fw_update).setOnClickListener(v ->
                startActivity(new Intent(this, FirmwareActivity.class)));
    }
}
