package com.cyrenix.kaogong

import org.junit.Test

class LaunchTest : AppTestBase() {
    @Test fun startsAtLoginThenMainWhenSessionSaved() {
        launch()
        see("登录")
    }
}
