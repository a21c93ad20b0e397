package com.dalvaren.maoqiudaily.config

/**
 * 全局不常变的应用常量集中在此。
 * 集中后信息变更只需改此一处。
 */
object AppConfig {

    /** 应用名称。 */
    const val APP_NAME = "毛球日常记"

    /** 应用包名。 */
    const val PACKAGE_NAME = "com.dalvaren.maoqiudaily"

    /** 公司 / 运营主体。 */
    const val PUBLISHER = "示例运营主体"

    /** 联系邮箱。 */
    const val CONTACT_EMAIL = "contact@publisher.example"

    /** 隐私政策 H5 地址。 */
    const val PRIVACY_POLICY_URL = "https://app.publisher.example/agreement/APP_ID/privacy"

    /** 用户协议 H5 地址。 */
    const val USER_AGREEMENT_URL = "https://app.publisher.example/agreement/APP_ID/user"

    /** ICP 备案号。 */
    const val ICP_NUMBER = "京ICP备00000000号-1"

    /** 启动页倒计时秒数。 */
    const val SPLASH_COUNTDOWN_SECONDS = 3
}
