/*
 * Checks library helpers directly, without any screen: Utils.getMD5Str for a single and a double
 * hash, MakeRequestPacket.frame and readFrame for writing and reading a keyed frame, and
 * Utils.parseConfigFile for reading key=value lines.
 */
package com.quarirex.vbaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torteren.datacenter.databuffer.MakeRequestPacket;
import com.torteren.datacenter.databuffer.MakeRequestPacket.Frame;
import com.torteren.datacenter.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the log-in rests on: the password hash, the socket frames, the settings file. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	@Test
	public void passwordHashIsLowerHexMd5() {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", Utils.getMD5Str("123456", 0, 32));
		// The outer hash takes the inner 32-character hex string as its input.
		assertEquals("14e1b600b1fd579f47433b88e8d85291", Utils.getMD5Str(Utils.getMD5Str("123456", 0, 32), 0, 32));
	}

	@Test
	public void framesAreReadBackOnlyWithTheSameKey() throws Exception {
		byte[] body = "{\"userId\":1001,\"sessionId\":\"s\"}".getBytes(StandardCharsets.UTF_8);
		byte[] wire = MakeRequestPacket.frame(MakeRequestPacket.CMD_LOGIN, 7, body, "WatchStandInKey1");
		ByteBuffer b = ByteBuffer.wrap(wire);
		// The header is read in order: a 4-byte length covering everything after itself, a 2-byte
		// command, then the 4-byte sequence number.
		assertEquals(wire.length - 4, b.getInt());
		assertEquals(0x0011, b.getShort());
		assertEquals(7, b.getInt());
		// Reading the frame as Latin-1 shows that the body does not appear in it as plain text.
		assertFalse(new String(wire, StandardCharsets.ISO_8859_1).contains("userId"));

		Frame f = MakeRequestPacket.readFrame(new ByteArrayInputStream(wire), "WatchStandInKey1");
		assertEquals(MakeRequestPacket.CMD_LOGIN, f.cmd);
		assertEquals(7, f.seq);
		assertArrayEquals(body, f.body);
		try {
			// A different key must make readFrame throw an IOException rather than return a wrong
			// body.
			MakeRequestPacket.readFrame(new ByteArrayInputStream(wire), "AnotherKey000000");
			fail("read with a wrong key");
		} catch (IOException expected) {
		}
	}

	@Test
	public void settingsFileSkipsCommentsAndTrims() throws Exception {
		File f = File.createTempFile("AppConfig", ".prop");
		// The input holds a comment, a padded key and value, a blank line and a line with no '=':
		// only the two valid pairs remain, trimmed, so the map has size 2.
		Files.write(f.toPath(), ("# comment\n checkin_ip = http://127.0.0.1:8/phone/index.do?a=b \n\nno value line\n"
				+ "socket_port=9000\n").getBytes(StandardCharsets.UTF_8));
		HashMap<String, String> map = Utils.parseConfigFile(f);
		assertEquals("http://127.0.0.1:8/phone/index.do?a=b", map.get(Utils.KEY_CHECKIN_IP));
		assertEquals("9000", map.get(Utils.KEY_SOCKET_PORT));
		assertNull(map.get("# comment"));
		assertEquals(2, map.size());
		f.delete();
	}
}
