package com.talvavan.dubbo.router.client;

/**
 * Dubbo service of the remote router. It invokes the named method of the service registered
 * under the given group and version, and answers with the generalized result.
 */
public interface RouterProvider {

    /**
     * parameterTypes name each element of args by declared type, as "int".
     */
    Object trans(String interfaceName, String methodName, String[] parameterTypes, Object[] args, String group, String version);
}
