package cn.melrenia.qjm;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import cn.melrenia.qjm.ui.Main;

/** J01-J03: the splash asks for consent, then Main shows the tabs of the server's menu config. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() {
        AppTestSupport.startServer();
    }

    @Test
    public void agreeingToThePolicyLeadsToMainWithTheServerTabs() {
        Main main = AppTestSupport.startToMain();
        AppTestSupport.settle(500);
        List<String> texts = AppTestSupport.texts(main.getWindow().getDecorView());
        assertTrue(AppContext.getInstance().isPolicyAgreed());
        // bottom tabs and channel tabs from the server's menu config, and the first channel's news
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("首页", "此刻", "关注", "我的", "要闻", "推荐")));
        assertTrue(texts.toString(), texts.contains("城市绿道二期全线贯通"));
    }
}
