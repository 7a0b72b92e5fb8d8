/*
 * Copies the servlet context's init parameters into a ServerSettings object, using
 * IvoryServerConstants only to supply the name of each parameter. The single static method does no
 * parsing or checking of its own: each value is handed to its setter as the raw string read from
 * the deployment descriptor. It must run after the constants carry their parameter names and
 * before anything reads the settings.
 */
package fenvaza.ivory.server.servlet;

import fenvaza.ivory.server.config.IvoryServerConstants;
import fenvaza.ivory.server.config.ServerSettings;

import javax.servlet.ServletContext;

public class IvoryServletLib{



	/**
	 * The caller owns all three objects, and settings is changed in place.
	 * ServletContext.getInitParameter returns null for a parameter that is not declared, so every
	 * setter here may receive null. Each value stays a string, even for intervals, sizes and
	 * flags. Turning a value into a number or a boolean, and choosing defaults, is left to
	 * ServerSettings, as IvoryTraceListHelper.init does by calling loadDefaults afterwards.
	 */
	public static void loadWebXmlSettings(IvoryServerConstants iic, ServletContext context, ServerSettings settings) {

		 settings.setDataDir(context.getInitParameter(iic.getLicenseKeyFileParam())); 
		 settings.setNativeLibrary(context.getInitParameter(iic.getNativeLibraryParam()));
		 
		 settings.setDeployDir(context.getInitParameter(iic.getDeployDirParam()));
		 settings.setDataAccessConfigDir(context.getInitParameter(iic.getDataAccessConfigDirParam()));
		 settings.setTcExpressConfigDir(context.getInitParameter(iic.getTcExpressConfigDirParam()));
		
		 settings.setHostCodepage(context.getInitParameter(iic.getHostCodepageParam()));
		 settings.setTraceOverride(context.getInitParameter(iic.getTraceOverrideParam()));
		
		 settings.setTraceMaxCDataLen(context.getInitParameter(iic.getTraceMaxCDataLenParam()));
		 settings.setTraceMaxSize(context.getInitParameter(iic.getTraceMaxSizeParam()));
		
		 settings.setCtgUrl(context.getInitParameter(iic.getCtgUrlParam()));
		 settings.setCtgKeyRingFile(context.getInitParameter(iic.getCtgKeyRingFileParam()));
		 settings.setCtgKeyRingPassword(context.getInitParameter(iic.getCtgKeyRingPasswordParam()));
		 settings.setCtgCipherSuites(context.getInitParameter(iic.getCtgCipherSuitesParam()));
		
		 settings.setWebAppIvw(context.getInitParameter(iic.getWebAppIvwParam()));
		 settings.setCciBindPrefix(context.getInitParameter(iic.getCciBindPrefixParam()));
		 settings.setForceIvs(context.getInitParameter(iic.getForceIvsParam()));
		
		 settings.setCheckUniKixClient(context.getInitParameter(iic.getCheckUniKixClientParam()));
		 settings.setCheckTcaClass(context.getInitParameter(iic.getCheckTcaClassParam()));
		 settings.setCheckTceClass(context.getInitParameter(iic.getCheckTceClassParam()));
		 settings.setUsageLogInterval(context.getInitParameter(iic.getUsageLogIntervalParam()));
		 settings.setUsageRotateInterval(context.getInitParameter(iic.getUsageRotateIntervalParam()));
		 settings.setCheckCtg(context.getInitParameter(iic.getCheckCtgParam()));
		 settings.setRemoteUriPrefix(context.getInitParameter(iic.getRemoteUriPrefixParam()));
		 settings.setInternalWsSourceDir(context.getInitParameter(iic.getInternalWsSourceDirParam()));
		 
		 settings.setRunLocal(context.getInitParameter(iic.getRunLocalParam()));
		 settings.setRunRemote(context.getInitParameter(iic.getRunRemoteParam()));
		 
		
		
	}

	

	

}
