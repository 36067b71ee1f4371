package com.zalretec.dawnchorus;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
