package com.galberex.hp.bean;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.galberex.hp.core.callback.StatusCallback;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 输入格式校验
 */
public class InputPatternWatcher implements TextWatcher {
    private EditText editText;
    private String text = "";
    private static String pattern = "[\\u0000-\\uffff]+";
    private PatternCallback callback;
    private String lastValid="";
    public InputPatternWatcher(EditText editText) {
        this.editText = editText;
        pattern = "[\\u0000-\\uffff]+";
    }

    public String filter(String text) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(text);
        if (m.matches()) {
            lastValid = text;
            return text;
        }
        return lastValid;
    }

    public InputPatternWatcher(EditText editText, PatternCallback callback) {
        this.editText = editText;
        this.callback = callback;
        pattern = "[\\u0000-\\uffff]+";
        callback.onSuccess();
    }

    public abstract static class PatternCallback implements StatusCallback {
        public void setPattern(String pattern) {
            InputPatternWatcher.pattern = pattern;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        text = editText.getText().toString();
        String t = filter(text);
        if (!text.equals(t)) {
            if("".equals(text)){
                lastValid=text;
            }else{
                editText.setText(t);
            }
        }
        editText.setSelection(editText.length());
        if(callback!=null){
            callback.onError(s.toString());
        }
    }
}
