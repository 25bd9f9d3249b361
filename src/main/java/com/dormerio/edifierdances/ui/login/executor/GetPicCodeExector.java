/*
 * Fetches an image verification code from the picture-code URL with no request body (Void, passed
 * as null) and has the reply read as PicCodeBean through the static TypeReference.
 */
package com.dormerio.edifierdances.ui.login.executor;

import com.alibaba.fastjson.TypeReference;
import com.dormerio.edifierdances.ui.login.bean.PicCodeBean;
import com.dormerio.edifierdances.utils.net.JsonServiceClientExecutor;
import com.dormerio.edifierdances.utils.net.URLConstants;

import java.lang.reflect.Type;

/**
 * -- @ClassName: GetPicCodeExector
 * -- @Desciption: 获取图片验证码
 */
public class GetPicCodeExector extends JsonServiceClientExecutor<Void, PicCodeBean> {
    private static final TypeReference<PicCodeBean> TR = new TypeReference<PicCodeBean>() {
    };

    public GetPicCodeExector() {
        super(URLConstants.sendPicVercode_URL, null);
    }

    @Override
    protected Type getResultType() {
        return TR.getType();
    }
}
