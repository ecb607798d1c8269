package com.dormerix.timer;

import com.dormerix.api.DefaultApi;

/** The client of the DormeRix server; DormeRixApplication points it at the URL of the dormerix.api.url setting. */
public class API {
    public static final String DEFAULT_URL = "http://localhost:8765";

    public static DefaultApi instance;
}
