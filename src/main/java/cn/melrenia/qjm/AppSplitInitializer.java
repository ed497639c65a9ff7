/*
 * Installs split-screen activity-embedding rules parsed from the split_screen_configuration XML
 * resource at app startup through androidx.startup, with no prerequisite initializers, and returns
 * the shared RuleController holding those rules.
 */
package cn.melrenia.qjm;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import androidx.startup.Initializer;

import androidx.window.embedding.RuleController;

/**
 * 分屏初始化
 */
public class AppSplitInitializer implements Initializer<RuleController> {
    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public RuleController create(@NonNull Context context) {
        RuleController manager = RuleController.getInstance(context);
        manager.setRules(RuleController.parseRules(context, R.xml.split_screen_configuration));
        return manager;
    }
}
