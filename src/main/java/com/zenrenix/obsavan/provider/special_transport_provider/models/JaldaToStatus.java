/*
 * Lists the statuses a booking can report and converts them to and from lowercase string codes.
 * fromCode and toCode are inverses for every constant except NONE. NONE stands for a missing or
 * unknown code and maps to an empty string.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.models;

public enum JaldaToStatus {
    NONE,
    NEW,
    CREW_IN_QUEUE,
    CREW_ASSIGNED,
    MOVING_TO_SOURCE,
    CREW_AT_PLACE,
    CLIENT_INSIDE,
    CALC_COMPLETED,
    PAY_TYPE_DEFINED,
    WAITING_CONFIRM,
    DRIVER_REFUSED,
    WAITING_HOLD,
    FINISHED,
    ABORTED;

    /**
     * Builds a new array on each call, in declaration order and including NONE. A new constant
     * must be added here, in fromCode and in toCode.
     */
    public static JaldaToStatus[] getAllStatuses() {
        return new JaldaToStatus[]{NONE, NEW, CREW_IN_QUEUE, CREW_ASSIGNED, MOVING_TO_SOURCE, CREW_AT_PLACE,
                CLIENT_INSIDE, CALC_COMPLETED, PAY_TYPE_DEFINED, WAITING_CONFIRM, DRIVER_REFUSED, WAITING_HOLD,
                FINISHED, ABORTED};
    }

    public static JaldaToStatus fromCode(String code) {
        // Matching is exact and case-sensitive, so "NEW" or " new" also fall through to NONE.
        if (code == null || code.isEmpty()) return NONE;

        switch (code) {
            case "new":
                return NEW;
            case "crew_assigned":
                return CREW_ASSIGNED;
            // Two codes differ from their constant names: this one, and "in_queue" for
            // CREW_IN_QUEUE.
            case "moving_to_source_address":
                return MOVING_TO_SOURCE;
            case "crew_at_place":
                return CREW_AT_PLACE;
            case "client_inside":
                return CLIENT_INSIDE;
            case "in_queue":
                return CREW_IN_QUEUE;
            case "calc_completed":
                return CALC_COMPLETED;
            case "pay_type_defined":
                return PAY_TYPE_DEFINED;
            case "driver_refused":
                return DRIVER_REFUSED;
            case "waiting_hold":
                return WAITING_HOLD;
            case "waiting_confirm":
                return WAITING_CONFIRM;
            case "finished":
                return FINISHED;
            case "aborted":
                return ABORTED;
            // Unknown codes are not rejected; they read as NONE.
            default:
                return NONE;
        }
    }

    public static String toCode(JaldaToStatus status) {
        // This empty string is what null and NONE return, since NONE has no case below. The switch
        // has no default, so any constant without a case also gives the empty string.
        String res = "";
        if (status == null) return res;

        switch (status) {
            case NEW:
                res = "new";
                break;
            case CREW_ASSIGNED:
                res = "crew_assigned";
                break;
            case MOVING_TO_SOURCE:
                res = "moving_to_source_address";
                break;
            case CREW_AT_PLACE:
                res = "crew_at_place";
                break;
            case CLIENT_INSIDE:
                res = "client_inside";
                break;
            case CREW_IN_QUEUE:
                res = "in_queue";
                break;
            case CALC_COMPLETED:
                res = "calc_completed";
                break;
            case PAY_TYPE_DEFINED:
                res = "pay_type_defined";
                break;
            case DRIVER_REFUSED:
                res = "driver_refused";
                break;
            case WAITING_HOLD:
                res = "waiting_hold";
                break;
            case WAITING_CONFIRM:
                res = "waiting_confirm";
                break;
            case FINISHED:
                res = "finished";
                break;
            case ABORTED:
                res = "aborted";
                break;
        }
        return res;
    }
}
