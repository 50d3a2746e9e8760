/*
 * Carries a numeric UPnP error code alongside a message, with constants for codes grouped by
 * range. Constructors that take a Context build the message from a localized string chosen by
 * codeToMessage, while the others use the supplied text. Constructors taking a cause append its
 * localized message after a space. getCode returns the stored code.
 */
package com.daltevo.upnp;

import android.content.Context;

import com.daltevo.netcaster.R;

public class CodedUpnpException extends UpnpException
{
    private static final long serialVersionUID = -2016069091473831609L;

    /**
     * Ranges: 400 to 612 for action and argument errors, 701 to 772 for transport, search and
     * service errors, and 800 for cancellation.
     */
    public static final int INVALID_ACTION = 400;
    public static final int INVALID_ARGUMENTS = 402;
    public static final int ACTION_FAILED = 501;
    public static final int ARGUMENT_VALUE_INVALID = 600;
    public static final int ARGUMENT_VALUE_OUT_OF_RANGE = 601;
    public static final int OPTIONAL_ACTION_NOT_IMPLEMENTED = 602;
    public static final int OUT_OF_MEMORY = 603;
    public static final int HUMAN_INTERVENTION_REQUIRED = 604;
    public static final int ARGUMENT_VALUE_TOO_LONG = 605;
    public static final int ACTION_NOT_AUTHORIZED = 606;
    public static final int SIGNATURE_FAILURE = 607;
    public static final int SIGNATURE_MISSING = 608;
    public static final int NOT_ENCRYPTED = 609;
    public static final int INVALID_SEQUENCE = 610;
    public static final int INVALID_CONTROL_URL = 611;
    public static final int NO_SUCH_SESSION = 612;

    /**
     * 702 is listed before 701, but the switch matches each by value, so the order has no effect.
     */
    public static final int INVALID_TAG = 702;
    public static final int TRANSITION_NOT_AVAILABLE = 701;

    public static final int INVALID_SEARCH_CRITERIA = 708;
    public static final int INVALID_SORT_CRITERIA = 709;
    public static final int NO_SUCH_CONTAINER = 710;

    public static final int ILLEGAL_SEEK_TARGET = 711;
    public static final int BAD_METADATA = 712;
    public static final int ILLEGAL_MIME_TYPE = 714;
    public static final int RESOURCE_BUSY = 715;
    public static final int RESOURCE_NOT_FOUND = 716;
    public static final int PLAY_SPEED_NOT_SUPPORTED = 717;
    public static final int INVALID_INSTANCE_ID = 718;

    public static final int NO_SUCH_SERVICE = 770;
    public static final int INVALID_SERVICE_DESCRIPTION = 771;
    public static final int INVALID_RESPONSE = 772;
    public static final int CANNOT_PROCESS_THE_REQUEST = 720;

    public static final int OPERATION_CANCELLED = 800;

    /**
     * Package-private, so code in the same package can read it directly.
     */
    int code;
    public CodedUpnpException(Context context, int code)
    {
        // context must be non-null, because codeToMessage calls getString on it.
        this(code, codeToMessage(context, code));
    }
    public CodedUpnpException(int code, String message)
    {
        super(message);
        this.code = code;
    }
    public CodedUpnpException(Context context, int code, Throwable cause)
    {
        // cause must be non-null. For example, a code text "X" and a cause message "timeout" give
        // "X timeout"; a null cause message appends "null".
        super(codeToMessage(context, code) + " " + cause.getLocalizedMessage(), cause);
        this.code = code;
    }
    public CodedUpnpException(Context context, int code, String message, Throwable cause)
    {
        // context is not read here; the supplied message replaces the code lookup.
        super(message + " " + cause.getLocalizedMessage(), cause);
        this.code = code;
    }
    public CodedUpnpException(int code, String message, Throwable cause)
    {
        super(message + " " + cause.getLocalizedMessage(), cause);
        this.code = code;
    }
    /**
     * Codes without a case fall back to the unknown-error string, including constants defined
     * above such as 770, 771 and 772.
     */
    private static String codeToMessage(Context context, int code)
    {
        switch(code)
        {
        case INVALID_ACTION:
            return context.getString(R.string.invalid_action_upnp_error);
        case INVALID_ARGUMENTS:
            return context.getString(R.string.invalid_arguments_upnp_error);
        case ACTION_FAILED:
            return context.getString(R.string.action_failed_upnp_error);
        case ARGUMENT_VALUE_INVALID:
            return context.getString(R.string.argument_value_invalid_upnp_error);
        case ARGUMENT_VALUE_OUT_OF_RANGE:
            return context.getString(R.string.argument_value_out_of_range_upnp_error);
        case OPTIONAL_ACTION_NOT_IMPLEMENTED:
            return context.getString(R.string.optional_action_not_implemeneted_upnp_error);
        case OUT_OF_MEMORY:
            return context.getString(R.string.out_of_memory_upnp_error);
        case HUMAN_INTERVENTION_REQUIRED:
            return context.getString(R.string.human_intervention_required_upnp_error);
        case ARGUMENT_VALUE_TOO_LONG:
            return context.getString(R.string.argument_value_too_long_upnp_error);
        case ACTION_NOT_AUTHORIZED:
            return context.getString(R.string.action_not_authorized_upnp_error);
        case SIGNATURE_FAILURE:
            return context.getString(R.string.signature_failure_upnp_error);
        case SIGNATURE_MISSING:
            return context.getString(R.string.signature_missing_upnp_error);
        case NOT_ENCRYPTED:
            return context.getString(R.string.not_encrypted_upnp_error);
        case INVALID_SEQUENCE:
            return context.getString(R.string.invalid_sequence_upnp_error);
        case INVALID_CONTROL_URL:
            return context.getString(R.string.invalid_control_url_upnp_error);
        case NO_SUCH_SESSION:
            return context.getString(R.string.no_such_session_upnp_error);
        case TRANSITION_NOT_AVAILABLE:
            return context.getString(R.string.transition_not_available_upnp_error);
        case INVALID_TAG:
            return context.getString(R.string.invalid_tag_upnp_error);
        case INVALID_SEARCH_CRITERIA:
            return context.getString(R.string.invalid_search_criteria_upnp_error);
        case INVALID_SORT_CRITERIA:
            return context.getString(R.string.invalid_sort_criteria_upnp_error);
        case NO_SUCH_CONTAINER:
            return context.getString(R.string.no_such_container_upnp_error);
        case ILLEGAL_SEEK_TARGET:
            return context.getString(R.string.illegal_seek_target_upnp_error);
        case BAD_METADATA:
            return context.getString(R.string.bad_metadata_upnp_error);
        case ILLEGAL_MIME_TYPE:
            return context.getString(R.string.illegal_mime_type_upnp_error);
        case RESOURCE_BUSY:
            return context.getString(R.string.resource_busy_upnp_error);
        case RESOURCE_NOT_FOUND:
            return context.getString(R.string.resource_not_found_upnp_error);
        case PLAY_SPEED_NOT_SUPPORTED:
            return context.getString(R.string.play_speed_not_supported_upnp_error);
        case INVALID_INSTANCE_ID:
            return context.getString(R.string.invalid_instance_id_upnp_error);
        case CANNOT_PROCESS_THE_REQUEST:
            return context.getString(R.string.cannot_process_the_request_upnp_error);
        case OPERATION_CANCELLED:
            return context.getString(R.string.cancelled_upnp_error);
        }
        return context.getString(R.string.unknown_upnp_error);
    }
    public int getCode() {
        return code;
    }

}
