package com.galvevio.mclient;

/**
 * 隐私政策, shown as ServiceActivity shows its agreement.
 */
public class PrivateActivity extends ServiceActivity {

    @Override
    protected String getTitleText() {
        return "隐私政策";
    }

    @Override
    protected String getContentText() {
        return "隐私政策\n\n"
                + "一、本应用只与您设置的应用地址所指的服务器通信，登录信息和会话仅保存在本机。\n\n"
                + "二、相机仅在您扫码时使用；位置仅在页面请求定位时获取，并只交给该页面。\n\n"
                + "三、存储权限用于保存下载的附件和上传您分享给本应用的文件。\n\n"
                + "四、权限被拒绝后，本应用在 48 小时内不会再次申请。\n\n"
                + "五、应用崩溃时，错误信息只记录在本机的应用目录中。";
    }
}
