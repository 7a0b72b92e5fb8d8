package fenvaza.ivory.server.servlet;

import fenvaza.ivory.server.config.IvoryServerConstants;
import fenvaza.ivory.server.config.ServerSettings;

import javax.servlet.ServletContext;

public class IvoryServletLib{



	/**
	 * Copies each servlet context init parameter into the settings object, passing the raw string
	 * unchanged; a parameter missing from web.xml is passed as null. The parameter names and the
	 * setters are paired by position, so moving a line moves a value to a different setting. Any
	 * parsing or defaulting is left to ServerSettings, which init() in the trace helper runs
	 * afterwards through loadDefaults().
	 */
	public static void loadWebXmlSettings(IvoryServerConstants iic, ServletContext context, ServerSettings settings) {

		 settings.setDataDir(context.getInitParameter(iic.getLicenseKeyFileParam())); 
		 settings.setHomeDir(context.getInitParameter(iic.getNativeLibraryParam()));
		 
		 settings.setRootPath(context.getInitParameter(iic.getDeployDirParam()));
		 settings.setAppDir(context.getInitParameter(iic.getDataAccessConfigDirParam()));
		 settings.setWorkDir(context.getInitParameter(iic.getTcExpressConfigDirParam()));
		
		 settings.setMaxConnections(context.getInitParameter(iic.getHostCodepageParam()));
		 settings.setMode(context.getInitParameter(iic.getTraceOverrideParam()));
		
		 settings.setPort(context.getInitParameter(iic.getTraceMaxCDataLenParam()));
		 settings.setTimeout(context.getInitParameter(iic.getTraceMaxSizeParam()));
		
		 settings.setConfigDir(context.getInitParameter(iic.getCtgUrlParam()));
		 settings.setCacheDir(context.getInitParameter(iic.getCtgKeyRingFileParam()));
		 settings.setUploadDir(context.getInitParameter(iic.getCtgKeyRingPasswordParam()));
		 settings.setTempPath(context.getInitParameter(iic.getCtgCipherSuitesParam()));
		
		 settings.setLibDir(context.getInitParameter(iic.getWebAppIvwParam()));
		 settings.setModelDir(context.getInitParameter(iic.getCciBindPrefixParam()));
		 settings.setStrict(context.getInitParameter(iic.getForceIvsParam()));
		
		 settings.setTrace(context.getInitParameter(iic.getCheckUniKixClientParam()));
		 settings.setReadOnly(context.getInitParameter(iic.getCheckTcaClassParam()));
		 settings.setAutoReload(context.getInitParameter(iic.getCheckTceClassParam()));
		 settings.setBufferSize(context.getInitParameter(iic.getUsageLogIntervalParam()));
		 settings.setThreadCount(context.getInitParameter(iic.getUsageRotateIntervalParam()));
		 settings.setSecure(context.getInitParameter(iic.getCheckCtgParam()));
		 settings.setPluginDir(context.getInitParameter(iic.getRemoteUriPrefixParam()));
		 settings.setLogDir(context.getInitParameter(iic.getInternalWsSourceDirParam()));
		 
		 settings.setEnabled(context.getInitParameter(iic.getRunLocalParam()));
		 settings.setVerbose(context.getInitParameter(iic.getRunRemoteParam()));
		 
		
		
	}

	

	

}
