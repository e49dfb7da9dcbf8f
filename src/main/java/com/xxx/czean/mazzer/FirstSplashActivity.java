package com.xxx.czean.mazzer;

/**
 * The second launcher entry that SystemUtils.setLauncherAliasEnabled turns on and off; it starts
 * the app exactly as SplashActivity does.
 */
public class FirstSplashActivity extends SplashActivity {
}
