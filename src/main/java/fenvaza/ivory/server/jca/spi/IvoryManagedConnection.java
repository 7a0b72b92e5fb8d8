/*
 * Wraps one adapter-side connection for the container. It hands out IvoryConnection handles and
 * tells registered listeners when a handle is closed. It also gives those handles the subject, the
 * connection spec, and the owning factory's environment and settings. Destroy, cleanup,
 * association and the local transaction do no work, and no XA resource or metadata is offered. The
 * listener list is transient and is rebuilt after deserialization, while the other non-transient
 * fields go through default serialization.
 */
package fenvaza.ivory.server.jca.spi;

import fenvaza.ivory.server.config.PathResolver;
import fenvaza.ivory.server.config.ServerSettings;
import fenvaza.ivory.server.jca.cci.IvoryConnection;
import fenvaza.ivory.server.jca.cci.IvoryConnectionSpec;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/**
 * 受管连接
 */
public class IvoryManagedConnection implements ManagedConnection, Serializable {
	private final static long version = 440;

	private Subject subject = null;
	private IvoryConnectionSpec connectionSpec = null;
	private IvoryManagedConnectionFactory factory = null;
	/**
	 * This is a raw list of ConnectionEventListener objects. Both the constructor and readObject
	 * create it, so the add, remove and notify methods never see null.
	 */
	private transient ArrayList listeners = null;

	private transient PrintWriter logWriter = null;

	public IvoryManagedConnection(Subject subject, ConnectionRequestInfo connectionInfo, IvoryManagedConnectionFactory factory) throws ResourceException {
		this.subject = subject;
		// A request info that is not an IvoryConnectionSpec throws ClassCastException; null passes
		// and leaves the spec null, which matchManagedConnections treats as its own match case.
		this.connectionSpec = (IvoryConnectionSpec) connectionInfo;
		this.factory = factory;
		listeners = new ArrayList();
	}
	
	/**
	 * 返回连接
	 */
	public Object getConnection(Subject subject, ConnectionRequestInfo connectionInfo) throws ResourceException {
		// Each call makes a new handle bound to this managed connection. The spec given here may
		// differ from the one stored at construction, and only the stored one is compared by
		// matchManagedConnections.
		return new IvoryConnection(this, subject, (IvoryConnectionSpec) connectionInfo);
	}

	/**
	 * 销毁连接，此处无需处理
	 */
	public void destroy() throws ResourceException {
	}

	/**
	 * 清除连接，此处无需处理
	 */
	public void cleanup() throws ResourceException {
	}

	/**
	 * 通知监听器连接已关闭
	 */
	public void connectionClosed(Object connection) {
		// The event names this managed connection as its source and carries the closed handle, so
		// a listener can tell which handle ended.
		ConnectionEvent connectionEvent = new ConnectionEvent(this, ConnectionEvent.CONNECTION_CLOSED);
		connectionEvent.setConnectionHandle(connection);
		// Listeners are called in the order they were added.
		for (int i = 0; i < listeners.size(); i++)
			((ConnectionEventListener) listeners.get(i)).connectionClosed(connectionEvent);
	}

	/**
	 * 关联连接，此处无需处理
	 */
	public void associateConnection(Object connection) throws ResourceException {
	}

	/**
	 * 添加连接事件监听器
	 */
	public void addConnectionEventListener(ConnectionEventListener listener) {
		// Duplicates are not checked, so a listener added twice is notified twice for each close.
		listeners.add(listener);
	}

	/**
	 * 删除连接事件监听器
	 */
	public void removeConnectionEventListener(ConnectionEventListener listener) {
		// ArrayList.remove drops only the first equal entry, so a listener added twice must be
		// removed twice.
		listeners.remove(listener);
	}

	/**
	 * 不支持XA资源，返回null
	 */
	public XAResource getXAResource() throws ResourceException {
		return null;
	}

	/**
	 * 本地事务
	 */
	public LocalTransaction getLocalTransaction() throws ResourceException {
		return new IvorySpiLocalTransaction(this);
	}

	/**
	 * 不提供连接元数据，返回null
	 */
	public ManagedConnectionMetaData getMetaData() throws ResourceException {
		return null;
	}

	/**
	 * 返回日志写入对象
	 */
	public PrintWriter getLogWriter() {
		return logWriter;
	}

	/**
	 * 设置日志写入对象
	 */
	public void setLogWriter(PrintWriter out) {
		logWriter = out;
	}

	/**
	 * 认证主题
	 */
	public Subject getSubject() {
		return subject;
	}

	/**
	 * 返回连接规范
	 */
	public IvoryConnectionSpec getIvoryConnectionSpec() {
		return connectionSpec;
	}
	
	/**
	 * 返回服务器环境
	 */
	public PathResolver getIvoryServerEnvironment() {
		// This delegates to the factory, so every connection created by one factory shares the
		// same environment and settings objects.
		return factory.getIvoryServerEnvironment();
	}
	
	/**
	 * 返回服务器执行参数
	 */
	public ServerSettings getIvoryServerParams() {
		return factory.getIvoryServerParams();
	}

	/**
	 * 写对象
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	/**
	 * 读对象并重建监听器列表
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The listener list is transient, so a deserialized connection starts with an empty list
		// and its listeners must be registered again.
		listeners = new ArrayList();
	}

}
