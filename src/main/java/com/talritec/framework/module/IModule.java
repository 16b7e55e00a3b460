/*
 * Contract for modules: callers invoke behavior by method name with variable arguments.
 */
package com.talritec.framework.module;

public interface IModule {
	public Object callMethod(String name, Object... args);
}
