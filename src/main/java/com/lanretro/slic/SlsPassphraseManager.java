package com.lanretro.slic;

/**
 * Supplies passphrases to a licence store; handed in by the caller.
 */
interface SlsPassphraseManager {
}
