/*
 * Hosts the Compose UI with one AppViewModel that is shared with NymphApp. The import button in
 * NymphApp fires the document picker registered here, and each chosen file goes to vm.import.
 */
package dev.nymph.auto.ui

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import dev.nymph.auto.ui.compose.AppViewModel
import dev.nymph.auto.ui.compose.NymphApp
import dev.nymph.auto.ui.compose.NymphTheme

/** 主界面：脚本 / 录制 / 设置三页；导入走系统文件选择器。 */
class MainActivity : ComponentActivity() {
    /**
     * viewModels() keeps the same AppViewModel across configuration changes such as rotation.
     */
    private val vm: AppViewModel by viewModels()

    // 选中的文件交给统一导入；取消选择时 uri 为 null，什么也不做。
    private val pickImport = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.import(uri) { msg -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            NymphTheme { NymphApp(vm, onPickImport = { pickImport.launch(arrayOf("*/*")) }) }
        }
    }

    override fun onResume() {
        super.onResume()
        // 权限可能在系统设置里改过，回到前台重新检测。
        vm.refresh()
    }
}
