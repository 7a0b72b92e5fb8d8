/*
 * Creates the connection factories and managed connections of this adapter and holds the
 * configuration they share. Container-set string properties go straight into one ServerSettings
 * object. The first createConnectionFactory or createManagedConnection call runs initialize, which
 * loads defaults and, in local mode, has the PathResolver check the request; an error message from
 * that check becomes a ResourceException. Managed connections keep a reference back to this
 * factory to reach the environment and settings. Log output goes to the container's PrintWriter
 * through the logger interface.
 */
package fenvaza.ivory.server.jca.spi;

import fenvaza.ivory.server.config.IvoryServerConstants;
import fenvaza.ivory.server.config.PathResolver;
import fenvaza.ivory.server.config.ServerSettings;
import fenvaza.ivory.server.config.ServerUtil;
import fenvaza.ivory.server.jca.cci.IvoryConnectionFactory;
import fenvaza.ivory.server.jca.cci.IvoryConnectionSpec;
import fenvaza.ivory.server.logger.ILogger;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;

import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterAssociation;
import javax.security.auth.Subject;

/**
 * 受管连接工厂
 */
public class IvoryManagedConnectionFactory implements ManagedConnectionFactory, Referenceable, ResourceAdapterAssociation, ILogger {
	private final static long version = 440;

	private Reference reference = null;
	
	/**
	 * Both objects are created with the factory and shared by every managed connection it makes.
	 * The property setters below write into params, and initialize later calls loadDefaults on
	 * that same object.
	 */
	private PathResolver environment = new PathResolver();
	private ServerSettings params = new ServerSettings();
	
	private IvoryResourceAdapter resourceAdapter = null;
	
	/**
	 * This field initializer calls the overridable getConstants during construction, so a subclass
	 * override runs before the subclass's own fields are set.
	 */
	private IvoryServerConstants constants = getConstants();
	
	private transient PrintWriter logWriter = null;

	/**
	 * This flag is set only when initialize finishes with no error message. It stays false after a
	 * failure, so the next create call runs initialize again.
	 */
	private boolean initialized = false;

	/**
	 * 创建连接工厂
	 */
	public Object createConnectionFactory(ConnectionManager connectionManager) throws ResourceException {
		if (!initialized) initialize();
		return new IvoryConnectionFactory(connectionManager, this);
	}

	/**
	 * 创建连接工厂
	 */
	public Object createConnectionFactory() throws ResourceException {
		if (!initialized) initialize();
		// Without a container-supplied manager, handles come from an IvoryConnectionManager4nme,
		// which creates a fresh managed connection on every allocation.
		return new IvoryConnectionFactory(new IvoryConnectionManager4nme(), this);
	}

	/**
	 * 创建受管连接
	 */
	public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo connectionInfo) throws ResourceException {
		if (!initialized) initialize();
		// Nothing is pooled here: each call builds a new managed connection bound to this factory.
		ManagedConnection managedConnection = new IvoryManagedConnection(subject, connectionInfo, this);
		return managedConnection;
	}

	/**
	 * 查找主题和连接规范都匹配的受管连接
	 */
	public ManagedConnection matchManagedConnections(Set connectionSet, Subject subject, ConnectionRequestInfo connectionInfo) throws ResourceException {
		boolean subjectOK;
		Iterator iteratorOverSet = connectionSet.iterator();
		ManagedConnection currentManagedConnection;
		IvoryManagedConnection nextManagedConnection = null;

		// The loop returns the first connection whose subject and stored spec both match. A null
		// request value matches only a connection with a null value, and two non-null values are
		// compared with equals.
		while (iteratorOverSet.hasNext()) {
			subjectOK = false;
			currentManagedConnection = (ManagedConnection) iteratorOverSet.next();
			// The casts assume every member of the set is an IvoryManagedConnection; any other
			// type throws ClassCastException.
			if (subject == null && ((IvoryManagedConnection) currentManagedConnection).getSubject() == null) subjectOK = true;

			else if (subject != null && ((IvoryManagedConnection) currentManagedConnection).getSubject() != null && ((IvoryManagedConnection) currentManagedConnection).getSubject().equals(subject)) subjectOK = true;

			// A request info of any other non-null type matches nothing, so the loop just moves on
			// to the next connection.
			if (subjectOK) if (connectionInfo == null || (connectionInfo instanceof IvoryConnectionSpec)) {
				IvoryConnectionSpec spec = (IvoryConnectionSpec) connectionInfo;
				// For example, a request with spec A against a connection created with a null spec
				// skips both branches, and the search continues.
				if (spec == null && ((IvoryManagedConnection) currentManagedConnection).getIvoryConnectionSpec() == null) {
					nextManagedConnection = (IvoryManagedConnection) currentManagedConnection;
					break;
				}
				else if (spec != null && ((IvoryManagedConnection) currentManagedConnection).getIvoryConnectionSpec() != null && ((IvoryManagedConnection) currentManagedConnection).getIvoryConnectionSpec().equals(spec)) {
					nextManagedConnection = (IvoryManagedConnection) currentManagedConnection;
					break;
				}
			}
		}
		// The result is null when the set is empty or nothing matched, and the container then
		// needs a new connection.
		return nextManagedConnection;
	}

	/**
	 * 初始化
	 */
	private void initialize() throws ResourceException {
		String ret = null;
		// ServerUtil.setMessages is called on the class, so each factory's initialize replaces the
		// messages for every user of ServerUtil. The messages and logger are handed over before
		// loadDefaults runs.
		ServerUtil.setMessages(constants);
		params.setMessages(constants);
		params.setLogger(this);
		params.loadDefaults();
		// The environment check runs only in local mode, and any non-null result is treated as an
		// error message. In remote mode ret stays null, and initialization always succeeds.
		if (params.isRunLocal()) ret = environment.checkRequest(constants, params, this, false);
		if (ret != null) throw new ResourceException(ret);
		else initialized = true;
	}
	
	/**
	 * 设置连接日志记录PrintWriter.
	 */
	public void setLogWriter(PrintWriter out) throws ResourceException {
		logWriter = out;
	}

	/**
	 * 返回连接日志记录PrintWriter.
	 */
	public PrintWriter getLogWriter() throws ResourceException {
		return logWriter;
	}
	
	/**
	 * 写入日志
	 */
	public void log(String message) {
		// Messages are dropped silently while no log writer is set.
		if (logWriter != null) logWriter.println(message);
	}

	/**
	 * 设置引用
	 */
	public void setReference(Reference reference) {
		this.reference = reference;
	}

	/**
	 * 返回引用
	 */
	public Reference getReference() {
		return reference;
	}

	/**
	 * 返回关联的HashCode
	 */
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * 比较是否一样
	 */
	public boolean equals(Object obj) {
		// The factory is equal only to itself, which matches the identity hashCode, so each
		// configured factory instance is distinct.
		boolean ret = false;
		if (obj instanceof IvoryManagedConnectionFactory) if (obj == this) ret = true;
		return ret;
	}

	/**
	 * 返回资源适配器
	 */
	public ResourceAdapter getResourceAdapter() {
		return resourceAdapter;
	}

	/**
	 * 设置资源适配器
	 */
	public void setResourceAdapter(ResourceAdapter ra) {
		// Any adapter other than an IvoryResourceAdapter throws ClassCastException.
		resourceAdapter = (IvoryResourceAdapter) ra;
	}

	/**
	 * 返回服务器环境
	 */
	public PathResolver getIvoryServerEnvironment() {
		return environment;
	}
	
	/**
	 * 返回服务器执行参数
	 */
	public ServerSettings getIvoryServerParams() {
		return params;
	}
	
	/**
	 * 返回密钥许可文件
	 */
	public String getKeyLicFile() {
		// The KeyLicFile property reads and writes the data directory setting of params.
		return params.getDataDir();
	}
	
	/**
	 * 设置密钥许可文件
	 */
	public void setKeyLicFile(String dataDir) {
		params.setDataDir(dataDir);
	}
	
	/**
	 * 返回是否本地运行
	 */
	public String getRunLocal() {
		// Boolean settings are returned as the strings "true" or "false", because these container
		// properties are string-typed.
		return Boolean.valueOf(params.isRunLocal()).toString();
	}
	
	/**
	 * 设置是否本地运行
	 */
	public void setRunLocal(String runLocal) {
		params.setRunLocal(runLocal);
	}
	
	/**
	 * 返回是否远程运行
	 */
	public String getRunRemote() {
		return Boolean.valueOf(params.isRunRemote()).toString();
	}
	
	/**
	 * 设置是否远程运行
	 */
	public void setRunRemote(String runRemote) {
		params.setRunRemote(runRemote);
	}
	
	/**
	 * 返回本地库
	 */
	public String getNativeLibrary() {
		return params.getNativeLibrary();
	}
	
	/**
	 * 设置本地库
	 */
	public void setNativeLibrary(String nativeLibrary) {
		params.setNativeLibrary(nativeLibrary);
	}
	
	/**
	 * 返回部署目录
	 */
	public String getDeployDir() {
		return params.getDeployDir();
	}
	
	/**
	 * 设置部署目录
	 */
	public void setDeployDir(String deployDir) {
		params.setDeployDir(deployDir);
	}
	
	/**
	 * 返回CTG地址
	 */
	public String getCTGUrl() {
		return params.getCtgUrl();
	}
	
	/**
	 * 设置CTG地址
	 */
	public void setCTGUrl(String ctgUrl) {
		params.setCtgUrl(ctgUrl);
	}
	
	/**
	 * 返回远程URI前缀
	 */
	public String getRemoteUriPrefix() {
		return params.getRemoteUriPrefix();
	}
	
	/**
	 * 设置远程URI前缀
	 */
	public void setRemoteUriPrefix(String remoteUriPrefix) {
		params.setRemoteUriPrefix(remoteUriPrefix);
	}
	
	/**
	 * 返回WebAppIVW
	 */
	public String getWebAppIVW() {
		return params.getWebAppIvw();
	}
	
	/**
	 * 设置WebAppIVW
	 */
	public void setWebAppIVW(String webAppIvw) {
		params.setWebAppIvw(webAppIvw);
	}
	
	/**
	 * 返回主机代码页
	 */
	public String getHostCodepage() {
		// Numeric settings are held as ints in params and rendered back as decimal strings.
		return ((Integer)params.getHostCodepage()).toString();
	}
	
	/**
	 * 设置主机代码页
	 */
	public void setHostCodepage(String hostCodepage) {
		params.setHostCodepage(hostCodepage);
	}
	
	/**
	 * 返回跟踪级别覆盖值
	 */
	public String getTraceOverride() {
		return Integer.toString(params.getTraceOverride());
	}
	
	/**
	 * 设置跟踪级别覆盖值
	 */
	public void setTraceOverride(String traceOverride) {
		params.setTraceOverride(traceOverride);
	}
	
	/**
	 * 返回跟踪时最大数据长度
	 */
	public String getTraceMaxCDataLen() {
		return Integer.toString(params.getTraceMaxCDataLen());
	}
	
	/**
	 * 设置跟踪时最大数据长度
	 */
	public void setTraceMaxCDataLen(String traceMaxCDataLen) {
		params.setTraceMaxCDataLen(traceMaxCDataLen);
	}
	
	/**
	 * 创建常量对象
	 */
	protected IvoryServerConstants getConstants() {
		// This is the override point for the constants, and it is invoked from a field initializer
		// during construction.
		return new IvoryServerConstants();
	}
	
}
