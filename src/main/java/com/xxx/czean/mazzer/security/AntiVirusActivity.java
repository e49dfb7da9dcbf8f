package com.xxx.czean.mazzer.security;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xxx.czean.mazzer.R;
import com.xxx.czean.mazzer.base.ToolbarActivity;
import com.xxx.czean.mazzer.config.remote.RemoteConfig;
import com.xxx.czean.mazzer.device.AnalyticsUtils;
import com.xxx.czean.mazzer.device.AnimationUtils;
import com.xxx.czean.mazzer.device.AppLaunchUtils;
import com.xxx.czean.mazzer.device.StatusBarUtil;
import com.xxx.czean.mazzer.view.ShieldScanView;
import com.xyz.view.RippleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Anti-Virus Page
 */
public class AntiVirusActivity extends ToolbarActivity implements View.OnClickListener,
        ThreatAdapter.OnThreatClickListener {
    
    private String packageName;
    private ShieldScanView shieldScanView;
    private Animator virusAnimator;
    private Animator filesAnimator;
    private Animator privacyAnimator;
    private ImageView virusIcon;
    private ImageView filesIcon;
    private ImageView privacyIcon;
    private TextView progressText;
    private TextView scanningThreatNumText;
    private View scanningContainer;
    private View dangerContainer;
    private TextView threatNumText;
    private RecyclerView threatsList;
    private ThreatAdapter adapter;
    private RippleButton resolveButton;
    
    private final List<ThreatInfo> threats = new ArrayList<ThreatInfo>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!loadPackageNameFromIntent()) {
            packageName = RemoteConfig.getTargetAppName();
        }
        setContentView(R.layout.activity_security);
        setupScan();
        //添加引导threat
        addGuideThreat();
        setupListeners();
    }
    
    private boolean loadPackageNameFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("package_name")) {
                packageName = intent.getStringExtra("package_name");
            }
        }
        return !TextUtils.isEmpty(packageName);
    }
    
    protected void setupScan() {
        scanningContainer = findViewById(R.id.scanningContainer);
        shieldScanView = findViewById(R.id.shieldScanView);
        virusIcon = findViewById(R.id.virusIV);
        filesIcon = findViewById(R.id.filesIV);
        privacyIcon = findViewById(R.id.privacyIV);
        progressText = findViewById(R.id.progressTV);
        scanningThreatNumText = findViewById(R.id.scanningThreatNumTV);
        dangerContainer = findViewById(R.id.dangerContainer);
        threatsList = findViewById(R.id.threatsRV);
        threatNumText = findViewById(R.id.threatNumTV);
        resolveButton = findViewById(R.id.resolveBtn);
        //setup RecyclerView
        adapter = new ThreatAdapter();
        threatsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
                false));
        threatsList.setHasFixedSize(true);
        threatsList.setAdapter(adapter);
        adapter.setOnThreatClickListener(this);
        
        scanningThreatNumText.setText(getString(R.string.threats_found, 0));
        
        virusAnimator =
                AnimationUtils.createIconAnimator(virusIcon, 300L, 0L, 0);
        virusAnimator.start();
        filesAnimator =
                AnimationUtils.createIconAnimator(filesIcon, 300L, 0L, 0);
        filesAnimator.start();
        privacyAnimator =
                AnimationUtils.createIconAnimator(privacyIcon, 300L, 0L, 0);
        privacyAnimator.start();
        shieldScanView.setDuration(5000L);
        shieldScanView.setOnScanListener(new ShieldScanView.ScanListener() {
            
            @Override
            public void onProgress(int progress) {
                progressText.setText(progress + "%");
                int threatNum = Math.min(threats.size(), progress * threats.size() / 80);
                scanningThreatNumText.setText(getString(R.string.threats_found, threatNum));
            }
            
            @Override
            public void onAnimEnd() {
                if (isFinishing()) {
                    return;
                }
                Animator fadeOutAnimator =
                        AnimationUtils.createFadeAnimator(scanningContainer, 500L);
                fadeOutAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (isFinishing()) {
                            return;
                        }
                        scanningContainer.setVisibility(View.GONE);
                        threatNumText.setText(getString(R.string.threats_found, threats.size()));
                        dangerContainer.setVisibility(View.VISIBLE);
                        adapter.setThreats(threats);
                        adapter.notifyDataSetChanged();
                        resolveButton.startRipple();
                        StatusBarUtil.setStatusBarColor(AntiVirusActivity.this, ContextCompat.getColor(getApplicationContext(),R.color.danger));
                    }
                });
            }
        });
        shieldScanView.startScan();
    }
    
    private void addGuideThreat() {
        ThreatInfo threat=new GuideThreatInfo(ContextCompat.getDrawable(getApplicationContext(), R.drawable.threat_guide_shield),
                getApplicationContext().getString(R.string.real_time_protection_guide_title), getApplicationContext().getString(R.string
                                .real_time_protection_guide_desc),0);
        threats.add(threat);
    }
    
    /**
     * Setup click listeners
     */
    private void setupListeners() {
        resolveButton.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.resolveBtn:
                //修复问题
                AnalyticsUtils.logEvent("CATEGORY_GUIDE", "click_resolve", null);
                openResolution();
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onThreatSelected(int position) {
        //引导弹框
        openResolution();
    }
    
    /**
     * 跳转到指定页面，帮用户修复
     */
    private void openResolution() {
        final Intent intent = AppLaunchUtils.getLaunchIntent(this, packageName);
        if (intent != null) {
            startActivity(intent);
        } else {
            showIntroDialog();
        }
    }
    
    /**
     * 显示说明弹窗
     */
    private void showIntroDialog() {
        if (isFinishing()) {
            return;
        }

        IntroDialogFragment dialogFragment = IntroDialogFragment.newInstance(packageName);
        dialogFragment.show(getSupportFragmentManager(), null);
    }
    
    @Override
    protected void onDestroy() {
        if (virusAnimator != null && virusAnimator.isRunning()) {
            virusAnimator.end();
        }
        if (filesAnimator != null && filesAnimator.isRunning()) {
            filesAnimator.end();
        }
        if (privacyAnimator != null && privacyAnimator.isRunning()) {
            privacyAnimator.end();
        }
        shieldScanView.setOnAnimEndListener(null);
        shieldScanView.setOnScanListener(null);
        super.onDestroy();
    }
    
}
