/*
 * Profile with id and name; skins and capes default to empty lists.
 */
package com.prilelor.launcher.core

data class MinecraftProfile(val id: String, val name: String, val skins: List<MCSkin> = emptyList(), val capes: List<MCCape> = emptyList())
