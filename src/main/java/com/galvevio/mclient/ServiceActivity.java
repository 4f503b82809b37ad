package com.galvevio.mclient;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * 服务协议. PrivateActivity shows its own title and text the same way.
 */
public class ServiceActivity extends AppCompatActivity {

    protected String getTitleText() {
        return "服务协议";
    }

    protected String getContentText() {
        return "服务协议\n\n"
                + "一、本应用是单位办公系统的移动客户端，用于访问您所在单位部署的服务器，查看菜单、处理业务、上传和下载文件。\n\n"
                + "二、您的账号和密码由所在单位的服务器管理，请妥善保管，因账号借用或泄露造成的后果由您自行承担。\n\n"
                + "三、您通过本应用提交、上传的内容保存在所在单位的服务器上，其使用和保管遵循该单位的规定。\n\n"
                + "四、请勿利用本应用从事违反法律法规或单位规定的活动。\n\n"
                + "五、本应用可能检查并下载新版本，安装前会校验更新包与本应用一致。\n\n"
                + "六、继续使用本应用即表示您同意本协议。";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getTitleText());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView textView = findViewById(R.id.text_content);
        textView.setText(getContentText());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
