package au.net.jalrimex.stubs.callback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the call-back platform that com.belritec.mobileconnect talks to (that platform can't
 * be had). SOAP 1.2 over HTTP POST on loopback: it dispatches on the first element in the Body and
 * answers in the form SOAPResponseParser reads (unprefixed Header and Data, a newline between them,
 * Data content inside a container element, every Status child non-empty, always HTTP 200).
 * <p>It keeps real state: one segment's operation mode and estimated wait (a base wait plus a
 * handling time per call-back queued ahead), a calendar of 15-minute appointment slots within
 * opening hours with a capacity per slot, the contact-number rule (0 and nine more digits), and a
 * store of interactions. A call-back leaves the store once it is due: an ASAP one when its wait
 * has run out, a scheduled one at its appointment time.
 * <p>Run alone: {@code java au.net.jalrimex.stubs.callback.CallbackServer [operationMode] [baseWaitSeconds]}
 * from the test classpath; it listens on http://localhost:18090/callback.
 */
public class CallbackServer {

    public static final int PORT = 18090;
    public static final String VERSION = "4.0.0 (replacement)";
    static final int SLOT_MINUTES = 15, OPENS_HOUR = 8, CLOSES_HOUR = 20, SLOT_CAPACITY = 2, HANDLING_SECONDS = 60;
    /** How far ahead the calendar offers slots. */
    static final int CALENDAR_DAYS = 14;

    /** A lodged call-back. Scheduled ones have an appointment time, ASAP ones a due time. */
    public static class Interaction {
        public String id, tenant, segment, contact, externalTrackingId;
        public Date appointmentTime, due;
        Map<String, String> userData = new TreeMap<String, String>();
    }

    final Map<String, Interaction> interactions = new LinkedHashMap<String, Interaction>();
    int nextId = 1;
    String operationMode;
    int baseWaitSeconds;
    HttpServer server;

    public CallbackServer(String operationMode, int baseWaitSeconds) {
        this.operationMode = operationMode;
        this.baseWaitSeconds = baseWaitSeconds;
    }

    public static void main(String[] args) throws IOException {
        CallbackServer server = new CallbackServer(args.length > 0 ? args[0] : "Normal", args.length > 1 ? Integer.parseInt(args[1]) : 420);
        server.start();
        System.out.println("Call-back replacement on http://localhost:" + PORT + "/callback (" + server.operationMode + ")");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The interaction with this id, or null once it is gone. */
    public synchronized Interaction interaction(String id) {
        removeDue();
        return interactions.get(id);
    }

    void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int code = 200;
        try {
            Element request = (Element) firstElement(parse(exchange.getRequestBody().readAllBytes()), "Body").getElementsByTagName("*").item(0);
            reply = envelope(dispatch(localName(request), request)).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 400;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    synchronized String dispatch(String operation, Element request) throws ParseException {
        removeDue();
        String segment = text(request, "Segment");
        switch (operation) {
            case "GetVersion":
                return reply("RequestCompleted", "<PlatformToolkitVersion>" + VERSION + "</PlatformToolkitVersion>");
            case "GetSegmentState":
                return reply("RequestCompleted", "<Segments><Segment Name=\"" + esc(segment) + "\"><StateData>"
                        + property("OperationMode", operationMode) + property("EWT", "" + estimatedWait(segment))
                        + "</StateData></Segment></Segments>");
            case "GetSegmentVariables":
                return segmentVariables(segment, request.getElementsByTagName("Variable"));
            case "ValidateContact": {
                String refused = contactRefusal(text(request, "Contact"));
                return refused != null ? reply(refused, "") : reply("RequestCompleted", "");
            }
            case "GetNextAvailableAppointmentTimes": {
                StringBuilder slots = new StringBuilder();
                for (Date slot : freeSlots(parseTime(text(request, "AppointmentTime")), Integer.parseInt(text(request, "NumberOfAppointments"))))
                    slots.append("<string>").append(format(slot)).append("</string>");
                return reply("RequestCompleted", "<AppointmentTimes>" + slots + "</AppointmentTimes>");
            }
            case "AddInteraction":
                return addInteraction(request, segment);
            case "FindInteraction":
                return findInteraction(text(request, "InteractionId"), text(request, "Contact"));
            case "GetInteractionData":
            case "AssociateInteractionWithExternalTrackingId": {
                Interaction interaction = interactions.get(text(request, "InteractionId"));
                if (interaction == null)
                    return reply("InteractionNotFound", "");
                if (operation.startsWith("Associate"))
                    interaction.externalTrackingId = text(request, "ExternalTrackingId");
                return interactionsReply(List.of(interaction));
            }
            case "ModifyInteraction": {
                Interaction interaction = interactions.get(text(request, "InteractionId"));
                if (interaction == null)
                    return reply("InteractionNotFound", "");
                if (!"AppointmentTime".equals(text(request, "Action")))
                    return reply("InvalidAction", "");
                String refused = reschedule(interaction, text(request, "AppointmentTime"));
                return reply(refused != null ? refused : "RequestCompleted", "");
            }
            case "UpdateInteractionData":
                return updateInteractionData(interactions.get(text(request, "InteractionId")), request.getElementsByTagName("InteractionKeyValuePair"));
            case "UpdateUserData": {
                Interaction interaction = interactions.get(text(request, "InteractionId"));
                if (interaction == null)
                    return simpleReply(operation, "InteractionNotFound");
                NodeList assignments = request.getElementsByTagName("UserDataAssignment");
                for (int i = 0; i < assignments.getLength(); i++)
                    interaction.userData.put(text((Element) assignments.item(i), "Key"), valueOf((Element) assignments.item(i)));
                return simpleReply(operation, "RequestCompleted");
            }
            case "RemoveInteraction":
                return reply(interactions.remove(text(request, "InteractionId")) != null ? "RequestCompleted" : "InteractionNotFound", "");
            default:
                throw new IllegalArgumentException("Unknown operation " + operation);
        }
    }

    String segmentVariables(String segment, NodeList asked) {
        Map<String, String> variables = new TreeMap<String, String>();
        variables.put("SCHEDULEDCALLBACKON", "true");
        variables.put("RESCHEDULEDCALLBACKON", "true");
        variables.put("VIRTUALQMENUSCHEDULE", "true");
        variables.put("LOWEREWTRANGE", "10");
        variables.put("UPPEREWTRANGE", "20");
        variables.put("SPEAKMAXEWT", "false");
        variables.put("SPEAKMAXEWTTIME", "0");
        variables.put("SPEAKMINEWT", "false");
        variables.put("SPEAKMINEWTTIME", "0");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < asked.getLength(); i++) {
            String name = ((Element) asked.item(i)).getAttribute("Name");
            if (variables.containsKey(name))
                out.append(property(name, variables.get(name)));
        }
        return reply("RequestCompleted", "<Segments><Segment Name=\"" + esc(segment) + "\"><Variables>" + out + "</Variables></Segment></Segments>");
    }

    String addInteraction(Element request, String segment) throws ParseException {
        String contact = text(request, "Contact");
        String refused = contactRefusal(contact);
        if (refused != null)
            return reply(refused, "");
        Interaction interaction = new Interaction();
        String time = text(request, "AppointmentTime");
        if (time.isEmpty()) {
            if (!operationMode.equals("Normal") && !operationMode.equals("VirtualQ"))
                return reply("RequestRefusedDueToOperationMode", "");
            interaction.due = new Date(System.currentTimeMillis() + estimatedWait(segment) * 1000L);
        } else if ((refused = reschedule(interaction, time)) != null) {
            return reply(refused, "");
        }
        interaction.id = "IX-" + nextId++;
        interaction.tenant = text(request, "Tenant");
        interaction.segment = segment;
        interaction.contact = contact;
        NodeList items = request.getElementsByTagName("UserDataItem");
        for (int i = 0; i < items.getLength(); i++)
            interaction.userData.put(text((Element) items.item(i), "Name"), text((Element) items.item(i), "Value"));
        interactions.put(interaction.id, interaction);
        return reply("RequestCompletedWithInteractionId", interactionsXML(List.of(interaction)));
    }

    String findInteraction(String id, String contact) {
        if (!id.isEmpty())
            return interactions.containsKey(id) ? interactionsReply(List.of(interactions.get(id))) : reply("InteractionNotFound", "");
        List<Interaction> found = new ArrayList<Interaction>();
        for (Interaction interaction : interactions.values())
            if (interaction.contact.equals(contact))
                found.add(interaction);
        return found.isEmpty() ? reply("ContactNotFound", "") : interactionsReply(found);
    }

    String updateInteractionData(Interaction interaction, NodeList pairs) throws ParseException {
        if (interaction == null)
            return simpleReply("UpdateInteractionData", "InteractionNotFound");
        for (int i = 0; i < pairs.getLength(); i++) {
            String name = text((Element) pairs.item(i), "DataName"), value = text((Element) pairs.item(i), "DataValue");
            String refused = null;
            if (name.equals("PhoneNumber") && (refused = contactRefusal(value)) == null)
                interaction.contact = value;
            else if (name.equals("AppointmentTime"))
                refused = reschedule(interaction, value);
            else if (name.equals("ExternalTrackingId"))
                interaction.externalTrackingId = value;
            if (refused != null)
                return simpleReply("UpdateInteractionData", refused);
        }
        return simpleReply("UpdateInteractionData", "RequestCompleted");
    }

    /** Books the interaction into a slot; returns the refusal, or null when booked. */
    String reschedule(Interaction interaction, String time) throws ParseException {
        Date slot = parseTime(time);
        if (slot == null)
            return "AppointmentTimeRequired";
        if (slot.before(new Date()))
            return "AppointmentTimeInThePast";
        if (!isSlot(slot))
            return "AppointmentTimeAfterHours";
        if (booked(slot, interaction) >= SLOT_CAPACITY)
            return "AppointmentTimeFull";
        interaction.appointmentTime = slot;
        interaction.due = slot;
        return null;
    }

    /** Slots from the given time (and not before now plus the wait) that still have room, at most count. */
    List<Date> freeSlots(Date from, int count) {
        List<Date> slots = new ArrayList<Date>();
        Date earliest = new Date(System.currentTimeMillis() + estimatedWait(null) * 1000L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(from.after(earliest) ? from : earliest);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int minute = calendar.get(Calendar.MINUTE);
        calendar.add(Calendar.MINUTE, (SLOT_MINUTES - minute % SLOT_MINUTES) % SLOT_MINUTES);
        long end = System.currentTimeMillis() + CALENDAR_DAYS * 24L * 3600 * 1000;
        for (; slots.size() < count && calendar.getTimeInMillis() < end; calendar.add(Calendar.MINUTE, SLOT_MINUTES))
            if (isSlot(calendar.getTime()) && booked(calendar.getTime(), null) < SLOT_CAPACITY)
                slots.add(calendar.getTime());
        return slots;
    }

    boolean isSlot(Date time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        return hour >= OPENS_HOUR && hour < CLOSES_HOUR && calendar.get(Calendar.MINUTE) % SLOT_MINUTES == 0
                && calendar.get(Calendar.SECOND) == 0 && calendar.get(Calendar.MILLISECOND) == 0;
    }

    int booked(Date slot, Interaction except) {
        int count = 0;
        for (Interaction interaction : interactions.values())
            if (interaction != except && slot.equals(interaction.appointmentTime))
                count++;
        return count;
    }

    /** The base wait plus the handling time of every ASAP call-back still queued in the segment. */
    int estimatedWait(String segment) {
        int wait = baseWaitSeconds;
        for (Interaction interaction : interactions.values())
            if (interaction.appointmentTime == null && (segment == null || segment.equals(interaction.segment)))
                wait += HANDLING_SECONDS;
        return wait;
    }

    /** Null for a number the platform can call: 0 followed by nine digits, spaces allowed. */
    static String contactRefusal(String contact) {
        if (contact.isEmpty())
            return "ContactRequired";
        return contact.replace(" ", "").matches("0\\d{9}") ? null : "InvalidContact";
    }

    /** Call-backs that are due have been made: they leave the store. */
    void removeDue() {
        long now = System.currentTimeMillis();
        interactions.values().removeIf(interaction -> interaction.due.getTime() <= now);
    }

    String interactionsReply(List<Interaction> list) {
        return reply("RequestCompleted", interactionsXML(list));
    }

    String interactionsXML(List<Interaction> list) {
        StringBuilder out = new StringBuilder("<Interactions>");
        for (Interaction interaction : list) {
            boolean scheduled = interaction.appointmentTime != null;
            out.append("<Interaction Id=\"").append(esc(interaction.id)).append("\" Tenant=\"").append(esc(interaction.tenant))
                    .append("\" Segment=\"").append(esc(interaction.segment)).append("\" Contact=\"").append(esc(interaction.contact))
                    .append("\" InteractionType=\"").append(scheduled ? "Scheduled Callback" : "ASAP Callback").append("\"><Information>")
                    .append(scheduled ? property("AppointmentTime", format(interaction.appointmentTime))
                            : property("RemainingEWT", "" + Math.max(0, (interaction.due.getTime() - System.currentTimeMillis()) / 1000)))
                    .append("</Information><UserData>");
            for (Map.Entry<String, String> entry : interaction.userData.entrySet())
                if (!entry.getValue().isEmpty())
                    out.append("<UserDataAssignment><Key>").append(esc(entry.getKey())).append("</Key><Value><StringValue>")
                            .append(esc(entry.getValue())).append("</StringValue></Value></UserDataAssignment>");
            out.append("</UserData></Interaction>");
        }
        return out.append("</Interactions>").toString();
    }

    static String reply(String result, String data) {
        return "<Header>" + status("Code", result) + "</Header>\n<Data>" + data + "</Data>";
    }

    /** Reply of the flat notifications: result fields directly inside the response element. */
    static String simpleReply(String operation, String result) {
        return "<" + operation + "Response>" + status("ResultCode", result).replaceAll("</?Status>", "")
                + "<Guid>" + java.util.UUID.randomUUID() + "</Guid></" + operation + "Response>";
    }

    static String status(String codeName, String result) {
        return "<Status><" + codeName + ">" + resultCode(result) + "</" + codeName + "><Result>" + result
                + "</Result><Description>" + result + "</Description></Status>";
    }

    /** The platform's code of each result this replacement gives. */
    static long resultCode(String result) {
        switch (result) {
            case "RequestCompleted": return 107000;
            case "RequestCompletedWithInteractionId": return 107100;
            case "InteractionNotFound": return 107002;
            case "RequestRefusedDueToOperationMode": return 107005;
            case "AppointmentTimeAfterHours": return 107010;
            case "AppointmentTimeFull": return 107014;
            case "InvalidContact": return 108005;
            case "ContactRequired": return 108009;
            case "AppointmentTimeRequired": return 108010;
            case "AppointmentTimeInThePast": return 108019;
            case "InvalidAction": return 108030;
            default: return 109021; // ContactNotFound
        }
    }

    static String envelope(String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><Reply>\n"
                + content + "\n</Reply></soap:Body></soap:Envelope>";
    }

    static String property(String name, String value) {
        return "<P Name=\"" + esc(name) + "\" Value=\"" + esc(value) + "\"/>";
    }

    static String valueOf(Element assignment) {
        String value = text(assignment, "StringValue");
        return value.isEmpty() ? text(assignment, "IntegerValue") : value;
    }

    static SimpleDateFormat timeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    static String format(Date date) {
        return timeFormat().format(date);
    }

    static Date parseTime(String text) throws ParseException {
        return text.isEmpty() ? null : timeFormat().parse(text);
    }

    static Element parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    static String localName(Node node) {
        String name = node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    static Element firstElement(Element parent, String name) {
        NodeList all = parent.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++)
            if (localName(all.item(i)).equals(name))
                return (Element) all.item(i);
        return null;
    }

    /** Text of the first element of that name under the parent, "" when absent. */
    static String text(Element parent, String name) {
        Element element = firstElement(parent, name);
        return element == null ? "" : element.getTextContent().trim();
    }

    static String esc(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
