package com.galtalin;

import com.facebook.react.ReactActivity;

// Единственная активити приложения; launchOurApp возвращает пользователя сюда
public class MainActivity extends ReactActivity {
}
