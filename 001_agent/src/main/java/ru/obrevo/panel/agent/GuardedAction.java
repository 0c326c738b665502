/*
 * Operation run under server locks; returns any result or throws IOException.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;

interface GuardedAction {
    Object run() throws IOException;
}
