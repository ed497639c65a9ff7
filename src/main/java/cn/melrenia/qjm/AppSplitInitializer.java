package cn.melrenia.qjm;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import l0.a_2;

import r0.z_2;

/**
 * 分屏初始化
 */
public class AppSplitInitializer implements a_2<z_2> {
    @NonNull
    @Override
    public List<Class<? extends a_2<?>>> a() {
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public z_2 b(@NonNull Context context) {
        z_2 manager = z_2.a(context);
        manager.c(z_2.b(context, R.xml.split_screen_configuration));
        return manager;
    }
}
