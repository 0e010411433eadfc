/*
 * 替代实现(stub)：LitePal 的 @Encrypt 注解。LitePal 无法从本机可用的仓库获得。
 * 标注的 String 字段按 algorithm 加密存入数据库，读出时解密。
 */
package org.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Encrypt {
    String algorithm();
}
