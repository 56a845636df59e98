/*
 * A small working replacement for the promotion scheduler server, which can't be had here. It
 * answers RedButton's form POSTs on loopback: operation=schedule sorts a channel's reservations
 * from stubdata/schedule.json into active, just finished and upcoming against the current time;
 * operation=promotion sends one promotion with its image bytes (Base64) read from
 * stubdata/images/. Unknown channels and promotions get code -1 with server.error.channel or
 * server.error.promotion.
 */
package net.prinono.redbutton.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.prinono.redbutton.config.RedButtonConfig;

public class SchedulerServer extends StandInServer {

    /**
     * How long after its end a reservation still counts as just finished.
     */
    private static final long JUST_FINISHED_MILLIS = 30 * 60 * 1000L;

    /**
     * Each channel's reservations: a promotion, its image file and its start and end in minutes
     * from the moment the server started.
     */
    private final JsonObject channels;
    private final long startedAt = System.currentTimeMillis();

    public SchedulerServer() throws IOException {
        super(RedButtonConfig.getInstance().getSchedulerHost(), RedButtonConfig.getInstance().getSchedulerPort());
        channels = readData("schedule.json").getAsJsonObject();
        route(RedButtonConfig.getInstance().getSchedulerPath(), this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        JsonElement reservations = channels.get(String.valueOf(form.get("channel")));
        if (reservations == null) {
            send(exchange, error("server.error.channel"));
        } else if ("schedule".equals(form.get("operation"))) {
            send(exchange, success(schedule(reservations.getAsJsonArray())));
        } else if ("promotion".equals(form.get("operation"))) {
            JsonObject reservation = find(reservations.getAsJsonArray(), form.get("promotion"));
            send(exchange, reservation == null ? error("server.error.promotion")
                    : success(withImage(reservation, "true".equals(form.get("lowRes")))));
        } else {
            send(exchange, 400, "unknown operation " + form.get("operation"));
        }
    }

    private JsonObject schedule(JsonArray reservations) {
        long now = System.currentTimeMillis();
        List<JsonObject> sorted = new ArrayList<JsonObject>();
        for (JsonElement reservation : reservations)
            sorted.add(reservation.getAsJsonObject());
        sorted.sort(Comparator.comparingLong(r -> time(r, "start")));

        JsonArray active = new JsonArray(), justFinished = new JsonArray(), upcoming = new JsonArray();
        for (JsonObject reservation : sorted) {
            long start = time(reservation, "start"), end = time(reservation, "end");
            if (start > now)
                upcoming.add(sent(reservation));
            else if (end > now)
                active.add(sent(reservation));
            else if (end > now - JUST_FINISHED_MILLIS)
                justFinished.add(sent(reservation));
        }
        JsonObject schedule = new JsonObject();
        schedule.add("active", active);
        schedule.add("justFinished", justFinished);
        schedule.add("upcoming", upcoming);
        return schedule;
    }

    private long time(JsonObject reservation, String which) {
        return startedAt + reservation.get(which + "Minutes").getAsLong() * 60 * 1000L;
    }

    /**
     * The reservation as the app gets it: its promotion and its start and end times.
     */
    private JsonObject sent(JsonObject reservation) {
        JsonObject sent = new JsonObject();
        sent.add("promotion", reservation.get("promotion").deepCopy());
        sent.addProperty("startTime", time(reservation, "start"));
        sent.addProperty("endTime", time(reservation, "end"));
        return sent;
    }

    private static JsonObject find(JsonArray reservations, String promotionName) {
        for (JsonElement reservation : reservations)
            if (reservation.getAsJsonObject().getAsJsonObject("promotion").get("name").getAsString().equals(promotionName))
                return reservation.getAsJsonObject();
        return null;
    }

    private JsonObject withImage(JsonObject reservation, boolean lowRes) throws IOException {
        JsonObject sent = sent(reservation);
        byte[] image;
        try (InputStream in = data("images/" + reservation.get("image").getAsString())) {
            image = in.readAllBytes();
        }
        sent.getAsJsonObject("promotion").addProperty(lowRes ? "lowResImage" : "image", Base64.getEncoder().encodeToString(image));
        return sent;
    }
}
