/*
 * Caps an EditText at maxLen characters. After each change it reads the field's own current text
 * rather than the CharSequence it is given. If the text is too long, it keeps the first maxLen
 * characters and puts the cursor back where it was, moving it only when that position no longer
 * exists. When the cursor has to move, it also shows a message naming the limit.
 */
package unnamed;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

public class MaxLengthWatcher implements TextWatcher {
    private int maxLen = 0;
    private EditText editText = null;

    public MaxLengthWatcher(int maxLen, EditText editText) {
        this.maxLen = maxLen;
        this.editText = editText;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Editable editable = editText.getText();
        int len = editable.length();

        // Example with maxLen 5: "abcdefg" with the cursor at 7 becomes "abcde", the cursor moves
        // to 5 and the message shows. With the cursor at 2, the text is cut the same way, but the
        // cursor stays at 2 and no message appears.
        if (len > maxLen) {
            int selEndIndex = Selection.getSelectionEnd(editable);
            String str = editable.toString();
            //截取新字符串
            String newStr = str.substring(0, maxLen);
            editText.setText(newStr);
            // Fetched again after setText, so the selection is set on the text the field now
            // holds.
            editable = editText.getText();

            //新字符串的长度
            int newLen = editable.length();
            //旧光标位置超过字符串长度
            if (selEndIndex > newLen) {
                selEndIndex = editable.length();
                ToastUtils2.showLong("最多输入" + maxLen + "个字符");
            }
            //设置新光标所在的位置
            Selection.setSelection(editable, selEndIndex);

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
