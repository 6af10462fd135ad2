/*
 * Loads a plugin class by name and calls one of its methods with the account, document, run step
 * and parameter map, using reflection.
 */
package com.dradavik.unit.document;

import com.dradavik.bean.account.Account;
import com.dradavik.bean.document.DocumentList;
import com.dradavik.bean.document.DocumentRunProcess;

import java.lang.reflect.Method;
import java.util.Map;

public class DocumentPluginsUnit {

    /**
     * 执行插件：className为"包名.类名.方法名"，以账号、公文、办理步骤与参数调用该方法
     */
    public void executePlugins(String className, Account account, DocumentList documentList, DocumentRunProcess documentRunProcess, Map<String, Object> paramMap) throws Exception {
        // Splits at the last dot: "a.b.Plugin.run" loads class a.b.Plugin and method run. A name
        // with no dot gives index -1, and substring then throws.
        int index = className.lastIndexOf(".");
        Class<?> pluginsClass = Class.forName(className.substring(0, index));
        Method method = pluginsClass.getMethod(className.substring(index + 1), Account.class, DocumentList.class, DocumentRunProcess.class, Map.class);
        // Creates a new instance per call through the public no-arg constructor. Exceptions thrown
        // by the plugin arrive wrapped in InvocationTargetException.
        method.invoke(pluginsClass.getDeclaredConstructor().newInstance(), account, documentList, documentRunProcess, paramMap);
    }
}
