/*
 * Checks a short verification string against a response fetched from a URL. verifyKey reads the
 * whole response, uses the characters on each side of the first dash to choose one of three index
 * sets, collects the response characters at those positions after the dash, and compares them with
 * verifyString. It returns kindZero on a match and kindTwo otherwise, and getErrorMessage then
 * gives the reason for a failure.
 */
package fenvaza.connect;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class KeyVerifier implements ConnectionType
{
	public static final String copyright2 = "Copyright 1999, 2006 Example Corp. All rights reserved.";

	/**
	 * At least this many characters must come before the dash.
	 */
	private static final int checkOffset = 7;
	private static final short[] indexSetOne   = {12, 16, 20, 24};
	private static final short[] indexSetTwo   = {10, 14, 18, 22};
	private static final short[] indexSetThree = {12, 16, 8, 4};
	private static final String error500Message = "Error 500 with gtivcexp";
	private static final String error600Message = "Error 600 with gtivcexp";
	private static final String error700Message = "Error 700 with gtivcexp";
	private static final String error800Message = "Error 800 with gtivcexp";
	private static final String malformedUrlMessage = "Malformed URL detected when attempting to connect to gtivcexp";
	private static final String securityErrorMessage = "Security error detected when attempting to connect to gtivcexp";
	private static final String unavailableMessage = "gtivcexp is not available or running on server";
	private static final String cannotConnectMessage = "Cannot connect to gtivcexp";
	
	/**
	 * This field is never reset on success, so it can still hold a message from an earlier failed
	 * call.
	 */
	private String errorMessage = null;

	public int verifyKey(String verifyString, String urlString)
	{
		BufferedReader inputReader = null;
		// Starts as the failure code, so every early return reports failure and only an exact
		// match changes it.
		int matchResult = kindTwo;
		URL url = null;
		URLConnection urlConnect = null;

		try
		{
			url = new URL(urlString);
		} catch(MalformedURLException err1)
		{
			errorMessage = malformedUrlMessage;
			return matchResult;
		} catch(SecurityException err2)
		{
			errorMessage = securityErrorMessage;
			return matchResult;
		}

		try
		{
			urlConnect = url.openConnection();
			inputReader = new BufferedReader(new InputStreamReader(urlConnect.getInputStream()));

			StringBuffer inputLine = new StringBuffer();
			String inputString;
			
			while((inputString = inputReader.readLine()) != null)
				inputLine.append(inputString);
			
			inputReader.close();

			String responseString = inputLine.toString();
			int lineIndex = responseString.indexOf('-');
			
			if(lineIndex >= 0 && lineIndex - checkOffset >= 0)
			{
				// checkDigits is taken from the response text but never used afterwards.
				String checkDigits = responseString.substring(lineIndex - checkOffset, lineIndex);
				// The code starts two characters after the dash, skipping the selector character
				// that follows it.
				String responseCode = responseString.substring(lineIndex + 2);
				String mismatchString = "";
				char responseDigit = responseString.charAt(lineIndex - 1);
				char digitMatch = responseString.charAt(lineIndex + 1);
				short[] matchIndices = null;

				// The characters around the dash choose which positions of the response code are compared
				if(digitMatch == '1')
				{
					// For example, "...5-2..." pairs digit '5' with selector '2', which chooses
					// indexSetTwo. A digit outside the group allowed for its selector leaves
					// matchIndices null.
					if(responseDigit == '0' || responseDigit == '1' || responseDigit == '2')
						matchIndices = indexSetOne;
				} else if(digitMatch == '2')
				{
					if(responseDigit == '3' || responseDigit == '4' || responseDigit == '5')
						matchIndices = indexSetTwo;
				} else if(digitMatch == '3')
				{
					if(responseDigit == '6' || responseDigit == '7' || responseDigit == '8' || responseDigit == '9')
						matchIndices = indexSetThree;
				}

				if(matchIndices == null)
				{
					errorMessage = error600Message;
					return matchResult;
				}

				for(int i = 0; i < matchIndices.length; i++)
					mismatchString += responseCode.charAt(matchIndices[i]);

				// verifyString must be exactly the four characters collected, in index order.
				if(mismatchString.equals(verifyString))
					matchResult = kindZero;
				else
				{
					errorMessage = error700Message;
					return matchResult;
				}
			} else
			{
				errorMessage = error500Message;
				return matchResult;
			}
		} catch(FileNotFoundException err3)
		{
			errorMessage = unavailableMessage;
		} catch(IOException err4)
		{
			errorMessage = cannotConnectMessage;
		}
		catch(StringIndexOutOfBoundsException err5)
		{
			errorMessage = error800Message;
		}

		return matchResult;
	}
	
	public String getErrorMessage()
	{
		return errorMessage;
	}
}
