/*
 * Parses an accessory service configuration XML byte array into a set of service descriptions, one
 * for each serviceProfile element. A single pull-parser loop handles start tags: application,
 * serviceProfile, transport, serviceChannel and feature each fill local state, and every attribute
 * goes through a check helper. Each helper either returns an integer code or throws
 * RuntimeException, which stops the whole parse. When a serviceProfile end tag arrives, the
 * gathered state is packed into an SAFrameworkServiceDescription and the per-profile state is
 * reset for the next profile. XML and IO exceptions propagate to the caller, and input that yields
 * no profile is rejected.
 */
package com.samsung.android.sdk.accessory;

import android.text.TextUtils;

import com.samsung.accessory.api.SAFrameworkServiceChannelDescription;
import com.samsung.accessory.api.SAFrameworkServiceDescription;
import com.samsung.accessory.utils.logging.SALog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SAServiceDescriptionParser {

	private static final String TAG = "SAServiceDescriptionParser";

	private static final String TAG_APPLICATION       = "application";
	private static final String TAG_SERVICE_PROFILE   = "serviceProfile";
	private static final String TAG_SERVICE_CHANNEL   = "serviceChannel";
	private static final String TAG_TRANSPORT         = "transport";
	private static final String TAG_FEATURE_SUPPORTED = "feature";

	private static final String ATTR_NAME             = "name";
	private static final String ATTR_ID               = "id";
	private static final String ATTR_ROLE             = "role";
	private static final String ATTR_TYPE             = "type";
	private static final String ATTR_DATA_RATE        = "dataRate";
	private static final String ATTR_PRIORITY         = "priority";
	private static final String ATTR_RELIABILITY      = "reliability";
	private static final String ATTR_VERSION          = "version";
	private static final String ATTR_SERVICE_LIMIT    = "serviceLimit";
	private static final String ATTR_AGENT_ID         = "serviceId";
	private static final String ATTR_SERVICE_TIMEOUT  = "serviceTimeout";
	private static final String CLASS_FT              = "filetransfer";
	private static final String CLASS_OTHERS          = "others";
	private static final String CLASS_STREAMING       = "streaming";
	private static final String ATTR_CLASS            = "class";
	private static final String ATTR_QOS_DATA_RATE    = "qosDataRate";
	private static final String ATTR_QOS_PRIORITY     = "qosPriority";
	private static final String ATTR_QOS_TYPE         = "qosType";
	private static final String ATTR_SERVICE_IMPL     = "serviceImpl";

	private static final String PRIORITY_HIGH                       = "High";
	private static final String PRIORITY_MEDIUM                     = "Medium";
	private static final String PRIORITY_LOW                        = "Low";

	private static final String DATARATE_HIGH                       = "High";
	private static final String DATARATE_LOW                        = "Low";

	private static final String RELIABILITY_ENABLE                  = "enable";
	private static final String RELIABILITY_DISABLE                 = "disable";

	private static final String ROLE_CONSUMER = "consumer";
	private static final String ROLE_PROVIDER = "provider";

	private static final String TRANSPORT_WIFI       = "TRANSPORT_WIFI";
	private static final String TRANSPORT_BT         = "TRANSPORT_BT";
	private static final String TRANSPORT_BLE        = "TRANSPORT_BLE";
	private static final String TRANSPORT_USB        = "TRANSPORT_USB";
	private static final String TRANSPORT_MOBILE     = "TRANSPORT_MOBILE";
	private static final String TRANSPORT_ALL   	 = "TRANSPORT_ALL";

	private static final String ATTR_MEX = "message";

	/**
	 * Position in this array is the integer code checkServiceLimit returns, so reordering it
	 * changes the codes written into descriptions.
	 */
	private static final String[] SERVICE_LIMITS =  {"ANY", "ONE_ACCESSORY", "ONE_PEERAGENT" };


	/**
	 * Being static synchronized, concurrent calls serialize on the class monitor even though all
	 * parse state lives in locals. The result holds one element per distinct profile, and
	 * sdkVersion and serviceGUID are copied unchanged into each of them.
	 */
	public static synchronized Set<SAFrameworkServiceDescription> parseServiceDescriptions(String serviceGUID, int sdkVersion, final byte[] accessoryConfig) throws XmlPullParserException, IOException {
		int currentValue = XmlPullParser.START_DOCUMENT;
		String applicationName = null;
		String serviceImplClassName = null;
		String profileId = null;
		String serviceId = null;
		String version = null;

		Set<SAFrameworkServiceDescription> serviceDescriptionSet = new HashSet<>();
		int profileRole = 0;
		int profileServiceLimit = 0;
		int profileServiceTimeout = 0;
		int profileTransportType = 0;
		int messageFeatureSupported = 0;
		boolean serviceChannelsLoaded = false;

		Set<SAFrameworkServiceChannelDescription> serviceChannelDescriptions = new HashSet<SAFrameworkServiceChannelDescription>();

		String attrValue;
		String tagValue;
		ByteArrayInputStream is = new ByteArrayInputStream(accessoryConfig);
		XmlPullParserFactory xmlFactory = null;
		xmlFactory = XmlPullParserFactory.newInstance();
		xmlFactory.setNamespaceAware(true);
		XmlPullParser xpp = xmlFactory.newPullParser();
		xpp.setInput(is, "UTF-8");
		// The first event read is START_DOCUMENT, which matches no case, and the loop advances
		// until END_DOCUMENT, so content after the root end tag is still scanned.
		for (currentValue = xpp.getEventType(); currentValue != XmlPullParser.END_DOCUMENT; currentValue = xpp.next()) {
			switch (currentValue) {
			// All attribute checks happen when a tag opens, and the profile is assembled when its
			// end tag closes.
			case XmlPullParser.START_TAG:
				tagValue = xpp.getName();
				if (TAG_APPLICATION.equals(tagValue)) {
					attrValue = xpp.getAttributeValue(null, ATTR_NAME);
					validateTextAttribute(TAG_APPLICATION, attrValue);
					// applicationName is never cleared at a profile end, so every later profile
					// reuses it until another application tag replaces it.
					applicationName = attrValue;
				} else if (TAG_SERVICE_PROFILE.equals(tagValue)) {

					attrValue = xpp.getAttributeValue(null, ATTR_SERVICE_IMPL);
					validateTextAttribute(ATTR_SERVICE_IMPL, attrValue);
					serviceImplClassName = attrValue;

					attrValue = xpp.getAttributeValue(null, ATTR_NAME);
					// The profile name must be non-empty, but its value is not kept in any
					// description.
					validateTextAttribute(TAG_SERVICE_PROFILE + '/' + ATTR_NAME, attrValue);

					attrValue = xpp.getAttributeValue(null, ATTR_ROLE);
					// role is mandatory: "consumer" gives 1, "provider" gives 0, and anything
					// else, including a missing value, throws.
					profileRole = checkRole(attrValue);
					attrValue = xpp.getAttributeValue(null, ATTR_ID);
					validateTextAttribute(TAG_SERVICE_PROFILE + " / " + ATTR_ID, attrValue);
					profileId = attrValue;

					attrValue = xpp.getAttributeValue(null, ATTR_VERSION);
					validateTextAttribute(TAG_SERVICE_PROFILE + " / " + ATTR_VERSION, attrValue);
					version = attrValue;

					attrValue = xpp.getAttributeValue(null, ATTR_SERVICE_LIMIT);
					profileServiceLimit = checkServiceLimit(attrValue);
					attrValue = xpp.getAttributeValue(null, ATTR_SERVICE_TIMEOUT);
					profileServiceTimeout = checkServiceTimeout(attrValue);

					attrValue = xpp.getAttributeValue(null, ATTR_AGENT_ID);
					// serviceId is optional and stays null when absent; checkAgentId only enforces
					// the upper bound when it is present.
					checkAgentId(attrValue);
					serviceId = attrValue;

				} else if (TAG_TRANSPORT.equals(tagValue)) {
					attrValue = xpp.getAttributeValue(null, ATTR_TYPE);
					// Transport codes are OR-ed, so several transport tags in one profile build a
					// bit set: TRANSPORT_BT (2) plus TRANSPORT_BLE (4) gives 6.
					profileTransportType |= checkTransportType(attrValue);
				} else if (TAG_SERVICE_CHANNEL.equals(tagValue)) {
					int channelId = 0;
					int serviceChannelDataRate = 0;
					int channelPriority = 0;
					int serviceChannelReliability = 0;

					attrValue = xpp.getAttributeValue(null, ATTR_ID);
					channelId = checkChannelId(attrValue);

					// Each QoS attribute is read under its current name first and falls back to
					// the older qos-prefixed name, so either spelling is accepted; if both are
					// missing, the check helper throws.
					attrValue = xpp.getAttributeValue(null, ATTR_DATA_RATE);
					if (attrValue == null) {
						SALog.d(TAG, "Parsing new attribute failed.Trying to access old attribute");
						attrValue = xpp.getAttributeValue(null, ATTR_QOS_DATA_RATE);
					}
					serviceChannelDataRate = checkDataRate(attrValue);

					attrValue = xpp.getAttributeValue(null, ATTR_PRIORITY);
					if (attrValue == null) {
						attrValue = xpp.getAttributeValue(null, ATTR_QOS_PRIORITY);
					}
					channelPriority = checkPriority(attrValue);

					attrValue = xpp.getAttributeValue(null, ATTR_RELIABILITY);
					if (attrValue == null) {
						attrValue = xpp.getAttributeValue(null, ATTR_QOS_TYPE);
					}
					serviceChannelReliability = checkReliability(attrValue);

					attrValue = xpp.getAttributeValue(null, ATTR_CLASS);
					int channelClass = checkClass(attrValue);

					// Set.add returns false when an equal channel description is already held,
					// which turns a repeated channel into a hard failure instead of a silent drop.
					if (!serviceChannelDescriptions.add(new SAFrameworkServiceChannelDescription(channelId, channelPriority,
							serviceChannelDataRate, serviceChannelReliability, channelClass))) {
						throw new RuntimeException("Duplicate Service channel description for channel ID:" + channelId);
					}
					serviceChannelsLoaded = true;
				} else if (TAG_FEATURE_SUPPORTED.equals(tagValue)) {
					attrValue = xpp.getAttributeValue(null, ATTR_TYPE);
					validateTextAttribute(TAG_FEATURE_SUPPORTED, attrValue);
					// For SDK versions below 9 the feature tag is still validated as non-empty but
					// only logged, leaving messageFeatureSupported at 0. If a profile has several
					// feature tags, the last one wins: "message" followed by any other type ends
					// at 0.
					if (sdkVersion >= 9) {
						messageFeatureSupported = isMexSupported(attrValue);
					} else {
						String msg = "SDK version is "+sdkVersion+"it should not contain MEX feature in XML";
						SALog.e(TAG,msg);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				tagValue = xpp.getName();
				// A profile is only recorded at its end tag, so a document cut off inside a
				// serviceProfile contributes nothing for that profile.
				if (TAG_SERVICE_PROFILE.equals(tagValue)) {
					serviceDescriptionSet.add(new SAFrameworkServiceDescription(applicationName, null, new ArrayList<SAFrameworkServiceChannelDescription>(
							serviceChannelDescriptions), profileTransportType, 0, serviceId,
							profileId, version, profileRole, messageFeatureSupported, (serviceChannelsLoaded ? 1 : 0),
							profileServiceLimit, profileServiceTimeout,sdkVersion, serviceGUID, serviceImplClassName));
					// Resetting here keeps transports, channels and flags from leaking into the
					// next profile. applicationName, serviceImplClassName and profileRole are not
					// reset, but serviceImpl and role are required on every serviceProfile tag, so
					// they are overwritten anyway.
					messageFeatureSupported = profileServiceLimit = profileServiceTimeout = profileTransportType = 0;
					serviceId = profileId = version = null;
					serviceChannelsLoaded = false;
					// The description above received a copy of the channels in a new ArrayList, so
					// clearing the shared set does not empty the stored list.
					serviceChannelDescriptions.clear();
				}
				break;
			}
		}
		// Input that parses without error but has no serviceProfile end tag, such as a document
		// with only an application element, fails here.
		if (serviceDescriptionSet.isEmpty()) {
			throw new RuntimeException("No service descriptions found in Accessory Service configuration XML");
		}
		return serviceDescriptionSet;
	}

	/**
	 * A required decimal channel id; an empty value fails in validateTextAttribute, while text
	 * such as "2a" fails parseInt and is rethrown as RuntimeException.
	 */
	private static int checkChannelId(String attrValue) {
		int channelId = 0;
		validateTextAttribute(TAG_SERVICE_CHANNEL + '/' + ATTR_ID, attrValue);
		try {
			channelId = Integer.parseInt(attrValue);
		} catch (NumberFormatException e) {
			throw new RuntimeException("Invalid XML attribute" + TAG_SERVICE_CHANNEL + '/' + ATTR_ID + " value:" + attrValue);
		}
		return channelId;
	}

	/**
	 * Rejects both null and the empty string, and the key is only used to label the exception
	 * message.
	 */
	private static void validateTextAttribute(String key, String value) {
		if (TextUtils.isEmpty(value)) {
			throw new RuntimeException("Invalid attribute :" + key + " value:" + value);
		}
	}

	private static int checkRole(String attrValue) {

		validateTextAttribute(TAG_SERVICE_PROFILE + " / " + ATTR_ROLE, attrValue);
		if (ROLE_CONSUMER.equals(attrValue)) {
			return 1;
		}else if(ROLE_PROVIDER.equals(attrValue))
			return 0;
		throw new RuntimeException("Invalid XML attribute" + TAG_SERVICE_PROFILE + " / " + ATTR_ROLE + " value:" + attrValue);

	}

	/**
	 * Optional attribute compared case-insensitively: absent gives 0 (same as "ANY"),
	 * "one_accessory" gives 1 and "ONE_PEERAGENT" gives 2. An empty string is not null, so it
	 * matches nothing and throws.
	 */
	private static int checkServiceLimit(String attrValue) {
		if (attrValue == null) {
			return 0;
		}
		if (SERVICE_LIMITS[1].equalsIgnoreCase(attrValue)) {
			return 1;
		}
		if (SERVICE_LIMITS[2].equalsIgnoreCase(attrValue)) {
			return 2;
		}
		if (SERVICE_LIMITS[0].equalsIgnoreCase(attrValue)) {
			return 0;
		}
		throw new RuntimeException("Invalid XML attribute" + TAG_SERVICE_PROFILE + " / " + ATTR_SERVICE_LIMIT + " value:" + attrValue);

	}

	/**
	 * Optional: absent gives 0. A negative number is clamped, so "-5" returns 0 with a warning,
	 * while "abc" throws.
	 */
	private static int checkServiceTimeout(String attrValue) {
		if (attrValue == null) {
			return 0;
		} else {
			try {
				int profileServiceTimeout = Integer.parseInt(attrValue);
				if(profileServiceTimeout < 0) {
					profileServiceTimeout = 0;
					SALog.w(TAG, "Negetive service timeout:"+attrValue+" initializing timeout to 0");
				}
				return profileServiceTimeout;
			} catch (NumberFormatException e) {
				throw new RuntimeException("Invalid XML attribute" + TAG_SERVICE_PROFILE + " / " + ATTR_SERVICE_TIMEOUT + " value:" + attrValue);
			}
		}
	}

	/**
	 * Maps one transport name, case-insensitively, to a single flag bit, except TRANSPORT_ALL,
	 * which returns 255 and covers every lower bit at once.
	 */
	private static int checkTransportType(String attrValue) {

		validateTextAttribute(TAG_TRANSPORT + " / " + ATTR_TYPE, attrValue);

		if (TRANSPORT_BLE.equalsIgnoreCase(attrValue)) {
			return 4;
		}
		if (TRANSPORT_BT.equalsIgnoreCase(attrValue)) {
			return 2;
		}
		if (TRANSPORT_USB.equalsIgnoreCase(attrValue)) {
			return 8;
		}
		if (TRANSPORT_WIFI.equalsIgnoreCase(attrValue)) {
			return 1;
		}
		if (TRANSPORT_MOBILE.equalsIgnoreCase(attrValue)) {
			return 16;
		}
		if (TRANSPORT_ALL.equalsIgnoreCase(attrValue)) {
			return 255;
		}
		throw new RuntimeException("Invalid XML attribute" + TAG_TRANSPORT + " / " + ATTR_TYPE + " value:" + attrValue);

	}

	/**
	 * Only values above 50 are rejected. The value is parsed with Long.parseLong without a catch,
	 * so non-numeric text escapes as NumberFormatException rather than the RuntimeException used
	 * elsewhere.
	 */
	private static boolean checkAgentId(String attrValue) {
		if (attrValue == null) return true;
		if (Long.parseLong(attrValue) > 50L) {
			throw new RuntimeException("Invalid XML attribute" + ATTR_AGENT_ID + " value:" + attrValue + " Acceptable Range : [1, 50]");
		}
		return true;
	}

	/**
	 * Returns 1 only for "message" in any letter case; any other non-empty type returns 0.
	 */
	private static int isMexSupported(String attrValue) {
		validateTextAttribute(TAG_FEATURE_SUPPORTED + " / " + ATTR_TYPE, attrValue);
		return ATTR_MEX.equalsIgnoreCase(attrValue) ? 1 : 0;
	}

	/**
	 * Required: "low" gives 0 and "HIGH" gives 1, ignoring case, and any other value throws.
	 */
	private static int checkDataRate(String attrValue) {

		validateTextAttribute(TAG_SERVICE_CHANNEL + " / " + ATTR_DATA_RATE, attrValue);

		if (DATARATE_LOW.equalsIgnoreCase(attrValue))
			return 0;
		if (DATARATE_HIGH.equalsIgnoreCase(attrValue)) {
			return 1;
		}
		throw new RuntimeException("Invalid XML attribute" + TAG_SERVICE_CHANNEL + " / " + ATTR_DATA_RATE + " value:" + attrValue);

	}

	/**
	 * Required three-level scale: Low gives 0, Medium gives 1, High gives 2, ignoring case.
	 */
	private static int checkPriority(String attrValue) {

		validateTextAttribute(TAG_SERVICE_CHANNEL + "/" + ATTR_PRIORITY, attrValue);

		if (PRIORITY_LOW.equalsIgnoreCase(attrValue)) {
			return 0;
		}
		if (PRIORITY_MEDIUM.equalsIgnoreCase(attrValue))
			return 1;
		if (PRIORITY_HIGH.equalsIgnoreCase(attrValue))
			return 2;
		throw new RuntimeException("Invalid XML attribute" + TAG_SERVICE_CHANNEL + " / " + ATTR_PRIORITY + " value:" + attrValue);
	}

	/**
	 * Required: enable maps to 5 and disable to 4, ignoring case.
	 */
	private static int checkReliability(String attrValue) {

		validateTextAttribute(TAG_SERVICE_CHANNEL + " / " + ATTR_RELIABILITY, attrValue);

		if (RELIABILITY_ENABLE.equalsIgnoreCase(attrValue)) {
			return 5;
		}
		if (RELIABILITY_DISABLE.equalsIgnoreCase(attrValue)) {
			return 4;
		}
		throw new RuntimeException("Invalid XML attribute" + TAG_SERVICE_CHANNEL + " / " + ATTR_RELIABILITY + " value:" + attrValue);

	}

	/**
	 * Unlike the other channel attributes, class is optional; a missing value gives the same code,
	 * 1, as "others".
	 */
	private static int checkClass(String attrValue) {

		if (null == attrValue) {
			return 1;
		}
		if (CLASS_FT.equalsIgnoreCase(attrValue))
			return 0;
		if (CLASS_OTHERS.equalsIgnoreCase(attrValue)) {
			return 1;
		}
		if (CLASS_STREAMING.equalsIgnoreCase(attrValue))
			return 2;
		throw new RuntimeException("Invalid XML attribute" + TAG_SERVICE_CHANNEL + " / " + ATTR_CLASS + " value:" + attrValue);
	}
}
