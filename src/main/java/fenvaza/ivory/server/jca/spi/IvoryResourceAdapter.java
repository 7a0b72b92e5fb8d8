/*
 * Minimal resource adapter lifecycle object: start stores the bootstrap context, while stop,
 * endpoint activation and endpoint deactivation do nothing. No inbound messaging or XA recovery is
 * offered. Managed connection factories receive it through setResourceAdapter.
 */
package fenvaza.ivory.server.jca.spi;

import java.io.Serializable;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAResource;

/**
 * 资源适配器
 */
public class IvoryResourceAdapter implements ResourceAdapter, Serializable {
	private final static long version = 440;

	/**
	 * The context is transient, so a deserialized adapter has none until start runs again.
	 */
	private transient BootstrapContext bootstrapContext;
	
	/**
	 * 开始，保存引导上下文
	 */
	public void start(BootstrapContext ctx) throws ResourceAdapterInternalException {
		bootstrapContext = ctx;
	}

	/**
	 * 停止，此处无需处理
	 */
	public void stop() {
	}

	/**
	 * 比较是否一样
	 */
	public boolean equals(Object obj) {
		boolean ret = false;
		// The adapter is equal only to itself, consistent with the identity hashCode.
		if (obj instanceof IvoryResourceAdapter) if (obj == this) ret = true;
		return ret;
	}

	/**
	 * 返回HashCode
	 */
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * 端点激活，此处无需处理
	 */
	public void endpointActivation(MessageEndpointFactory mef, ActivationSpec spec) throws ResourceException {
	}

	/**
	 * 端点停用，此处无需处理
	 */
	public void endpointDeactivation(MessageEndpointFactory mef, ActivationSpec ac) {
	}

	/**
	 * 不支持XA资源，返回null
	 */
	public XAResource[] getXAResources(ActivationSpec[] specs) throws ResourceException {
		// A null result tells the container there are no XA resources to recover.
		return null;
	}
	
}
