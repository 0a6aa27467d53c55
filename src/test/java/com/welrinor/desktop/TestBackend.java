package com.welrinor.desktop;

import com.welrinor.standin.StandInServer;
import com.welrinor.standin.State;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Test support: one in-process stand-in backend per test JVM, a fresh temp user.home, and the only code that makes
 * a user DIAMOND or admin (by editing the stand-in's in-memory State directly).
 *
 * <p>Call {@link #start()} before any program class is touched: the program reads user.home and the backend address
 * into static fields when its classes load.</p>
 */
public final class TestBackend {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static StandInServer server;
    private static Path home;

    private TestBackend() {
    }

    /** Starts the stand-in on a free loopback port (once per JVM) and points the program and user.home at it. */
    public static synchronized StandInServer start() {
        if (server != null) return server;
        try {
            home = Files.createTempDirectory("welrinor-home");
            System.setProperty("user.home", home.toString());
            server = StandInServer.start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("welrinor.api.baseUrl", server.baseUrl());
        return server;
    }

    /** The temp folder that user.home points at. */
    public static Path home() {
        start();
        return home;
    }

    public static State state() {
        return start().state();
    }

    /** A REGISTERED user with this password, made directly in the stand-in's state. */
    public static State.User createUser(String username, String password) {
        State st = state();
        synchronized (st) {
            State.User u = new State.User();
            u.id = st.nextId();
            u.username = username;
            u.password = password;
            u.createdAt = LocalDateTime.now().format(TIME);
            st.users.put(u.id, u);
            return u;
        }
    }

    /** Makes the user a DIAMOND member for a year (test only: nothing in the program or stand-in does this). */
    public static State.User makeDiamond(State.User u) {
        synchronized (state()) {
            u.level = "DIAMOND";
            u.expiredAt = LocalDateTime.now().plusYears(1).format(TIME);
        }
        return u;
    }

    /** Makes the user an admin (test only). */
    public static State.User makeAdmin(State.User u) {
        synchronized (state()) {
            u.admin = true;
        }
        return u;
    }
}
