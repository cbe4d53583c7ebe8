#!/usr/bin/env python3
"""rxbox.py - a stand-in for the car's RX box on the far side of the radio link.

For trying and testing the live start of CrewChief without the hardware; it is not the device.
It opens a pseudo-terminal, links its far end at LINK and plays there what the pit radio of the
given type delivers from the car, framed exactly as the program's pit radio and car unit classes
frame it, so the program's serial code runs unchanged on it. Set raceRx.comPort in
Config/RaceRX.config to LINK and raceRx.radioType to RADIO.

    python3 stubs/rxbox.py RADIO LINK [--frames FILE] [--filters IDS]
    RADIO: CrewChief_RFD (15-byte frames FF FE, CAN ID, 8 data bytes, checksum) or
           CrewChief_XBSXPRO (API frames 7E, length, data, checksum; API mode 1, no escaping)

- Sends the CAN frames of FILE (a line: CAN ID and 8 data bytes in hex, '#' starts a comment) in
  a loop at 20 frames/s; like the box, only those whose CAN ID is in its filter list. Once a second a status: RFD a frame on CAN ID 701 (0x0A, on-time counter in s, driver
  status, filter count); XBee the header of every 0x90 receive frame (time stamp in 200 ms ticks,
  driver status, filter count, number of CAN frames), an empty 0x90 when no frame was due.
- Keeps its CAN filter list (--filters: the IDs it starts with) from the program's commands on
  CAN ID 701: 0x01 add, 0x03 clear; answers 0x02 with one reply per filter.
- While the pit side has the port closed, what the box sends is lost: an open reads only what is
  sent after it, as from a real radio's serial link.
- Prints every message for the driver, decoded, and every filter and radio command.
- RFD: AT command mode after '+++' between 1 s guard times: ATI, ATI5, ATSn?, ATSn=v, AT&W, AT&F,
  AT&E=key, AT&E?, ATZ, and the RT forms for the car's radio, from register tables.
  XBee: local AT command frames (0x08) answered by 0x88 frames from a register table; WR is
  accepted.
- Reads stdin: 'driver N' sets the driver status (bits: 1 ack, 2 car check, 4 radio, 8 pitting)
  as if the driver pressed buttons; a clear or ack from the pit resets it. 'pause' and 'resume'
  stop and restart all radio traffic (the car out of range).
"""
import argparse, os, re, select, signal, sys, time, tty

CMD_ID = 701          # 0x2BD: commands to the RX box and its replies
GUARD = 1.0           # s of silence before and after '+++'
RATE = 20             # frames of the file per second
SIK = [('FORMAT', 26), ('SERIAL_SPEED', 57), ('AIR_SPEED', 64), ('NETID', 25), ('TXPOWER', 30),
       ('ECC', 0), ('MAVLINK', 1), ('OPPRESEND', 0), ('MIN_FREQ', 915000), ('MAX_FREQ', 928000),
       ('NUM_CHANNELS', 50), ('DUTY_CYCLE', 100), ('LBT_RSSI', 0), ('MANCHESTER', 0), ('RTSCTS', 0),
       ('MAX_WINDOW', 131), ('ENCRYPTION_LEVEL', 0)]
# XBee registers, CMD=hex (writable) or CMD:hex (read only), as the radio starts
XB = """VR:9010 HV:4B41 HS:00 R?:01 NP:0100 CK:1A2B SH:0013A200 SL:4232C0DE AF:3FFFFFFFFFFFFFFF
MF:00 BC:00 DB:28 ER:00 GD:00 EA:00 TR:00 UA:00 TP:1C %V:0CE4 N?:0BB8 SS:00 OS:012C OW:07D0 MS:00 SQ:00
HP=00 ID=7FFF PL=02 NI=20 CM=FFFFFFFFFFFFFFFF MT=03 BR=01 RR=0A CE=00 BH=00 NH=07 MR=01 NN=03
DH=00 DL=FFFF TO=C0 NT=82 NO=00 CI=11 EE=00 C8=00 BD=03 NB=00 SB=00 RO=03 FT=013F AP=01 AO=00
D0=01 D1=00 D2=00 D3=00 D4=00 D5=01 D6=00 D7=01 D8=01 D9=01 P0=01 P1=00 P2=00 P3=01 P4=01
P5=01 P6=01 P7=01 P8=01 P9=01 PD=7FFF PR=7FFF M0=00 M1=00 LT=00 RP=28 AV=01 IC=00 IF=01 IR=00
IU=01 IA=FFFFFFFFFFFFFFFF T0=00 T1=00 T2=00 T3=00 T4=00 T5=00 T6=00 T7=00 T8=00 T9=00 Q0=00
Q1=00 Q2=00 Q3=00 Q4=00 PT=FF SM=00 SO=02 SN=01 SP=012C ST=07D0 WH=00 CC=2B CT=64 GT=03E8 DD=0F"""
XB_SOURCE = bytes.fromhex('0013A20041C0FFEE')   # 64-bit address of the car's radio


def log(*a):
    print(time.strftime('%H:%M:%S'), *a, flush=True)


def rfd_frame(can_id, data):
    f = b'\xff\xfe' + can_id.to_bytes(4, 'big') + bytes(data)
    return f + bytes([(0xFF - sum(f)) & 0xFF])      # all 15 bytes add up to 0xFF


def load_frames(path):
    frames = []
    with open(path) as f:
        for n, line in enumerate(f, 1):
            parts = line.split('#')[0].split()
            if not parts:
                continue
            try:
                v = [int(p, 16) for p in parts]
            except ValueError:
                sys.exit(f'{path}:{n}: not hex: {line.strip()}')
            if len(v) != 9 or not 0 <= v[0] < 1 << 29 or not all(0 <= b < 256 for b in v[1:]):
                sys.exit(f'{path}:{n}: want a CAN ID and 8 data bytes: {line.strip()}')
            frames.append((v[0], bytes(v[1:])))
    return frames


class Sik:
    """The registers and encryption key of one SiK radio: current, saved (EEPROM) and factory."""
    def __init__(self):
        self.factory()
        self.save()

    def factory(self):
        self.regs, self.key = [v for _, v in SIK], ''

    def save(self):
        self.saved = (list(self.regs), self.key)

    def reboot(self):
        self.regs, self.key = list(self.saved[0]), self.saved[1]


class Box:
    def __init__(self, a, fd):
        self.fd, self.rfd = fd, a.radio == 'CrewChief_RFD'
        self.poll = select.poll()
        self.poll.register(fd, select.POLLIN)
        self.frames = load_frames(a.frames) if a.frames else []
        self.driver = 0
        self.filters = [int(x, 16) for x in a.filters.replace(',', ' ').split()]
        self.t0 = self.last_status = time.monotonic()
        self.sent, self.paused, self.quiet_until, self.pending = 0, False, 0.0, []
        self.rx, self.line = bytearray(), bytearray()
        self.cmd_mode, self.plus, self.plus_t, self.last_rx = False, 0, None, self.t0 - GUARD
        self.sik = {'A': Sik(), 'R': Sik()}
        self.xb = {c: bytes.fromhex(v) for c, _, v in re.findall(r'(\S\S)([:=])(\S*)', XB)}
        self.xb_ro = {c for c, k, _ in re.findall(r'(\S\S)([:=])(\S*)', XB) if k == ':'}
        for can_id, data in self.frames if self.rfd else []:
            if b'\xff\xfe' in rfd_frame(can_id, data)[1:]:
                log(f'warning: the pit radio splits frames at FF FE, so 0x{can_id:X} {data.hex(" ")} will be lost')

    # ---- output
    def live(self, now):
        return not (self.paused or self.cmd_mode or now < self.quiet_until)

    def port_open(self):
        """Whether the pit side has the port open: the master hangs up while no one holds the slave."""
        return not any(e & select.POLLHUP for _, e in self.poll.poll(0))

    def write(self, b):
        if not self.port_open():
            return   # the port is closed: sent, but no one receives it, like a real radio link
        try:
            os.write(self.fd, b)
        except (BlockingIOError, OSError):
            pass   # nobody reads the port: the radio's buffer overflows, like the real one

    def out(self, can_id, data):
        """One CAN frame to the pit: an RFD frame at once, XBee frames gathered into 0x90s."""
        if not self.live(time.monotonic()):
            return
        if self.rfd:
            self.write(rfd_frame(can_id, data))
        else:
            self.pending.append(can_id.to_bytes(4, 'big') + bytes(data))

    def xb_frame(self, body):
        self.write(bytes([0x7E, len(body) >> 8, len(body) & 0xFF]) + body
                   + bytes([(0xFF - sum(body)) & 0xFF]))

    def xb_flush(self, force):
        while self.pending or force:
            chunk, self.pending, force = self.pending[:20], self.pending[20:], False
            ticks = int((time.monotonic() - self.t0) / 0.2) & 0xFFFFFFFF   # 200 ms ticks
            rf = ticks.to_bytes(4, 'big') + bytes([self.driver, min(len(self.filters), 255), len(chunk)])
            self.xb_frame(bytes([0x90]) + XB_SOURCE + b'\xff\xfe\x02' + rf + b''.join(chunk))
            self.last_status = time.monotonic()

    def tick(self, now):
        if self.plus_t is not None and now - self.plus_t >= GUARD:
            self.enter_cmd_mode()
        due = int((now - self.t0) * RATE)
        if not self.frames or due - self.sent > 10 * RATE:
            self.sent = due
        while self.sent < due:
            can_id, data = self.frames[self.sent % len(self.frames)]
            self.sent += 1
            if can_id in self.filters:
                self.out(can_id, data)
        status = self.live(now) and now - self.last_status >= 1.0
        if self.rfd:
            if status:
                self.last_status = now
                on = int(now - self.t0) & 0xFFFF
                self.out(CMD_ID, [0x0A, on >> 8, on & 0xFF, 0, 0, 0, self.driver, min(len(self.filters), 255)])
        else:
            self.xb_flush(status)

    # ---- input
    def receive(self, data, now):
        if self.plus_t is not None and now - self.plus_t >= GUARD:
            self.enter_cmd_mode()
        for b in data:
            if self.cmd_mode:
                if b in b'\r\n':
                    if self.line:
                        self.at_command(self.line.decode('ascii', 'replace').strip())
                    self.line.clear()
                else:
                    self.line.append(b)
                continue
            if self.rfd and b == 0x2B and (self.plus or now - self.last_rx >= GUARD):
                self.plus += 1
                self.plus_t = now if self.plus == 3 else None
            else:
                self.plus, self.plus_t = 0, None
            self.rx.append(b)
        self.last_rx = now
        self.parse_rfd() if self.rfd else self.parse_xb()

    def parse_rfd(self):
        b = self.rx
        while True:
            i = b.find(b'\xff\xfe')
            if i < 0:
                del b[:-1]
                return
            del b[:i]
            if len(b) < 15:
                return
            if sum(b[:15]) & 0xFF == 0xFF:
                self.command(int.from_bytes(b[2:6], 'big'), bytes(b[6:14]))
                del b[:15]
            else:
                log('RFD frame with a bad checksum:', b[:15].hex(' '))
                del b[:2]

    def parse_xb(self):
        b = self.rx
        while True:
            i = b.find(b'\x7e')
            if i < 0:
                b.clear()
                return
            del b[:i]
            if len(b) < 3 or len(b) < (n := b[1] << 8 | b[2]) + 4:
                return
            body = bytes(b[3:3 + n])
            if (sum(body) + b[3 + n]) & 0xFF != 0xFF:
                log('API frame with a bad checksum:', b[:n + 4].hex(' '))
                del b[:1]
                continue
            del b[:n + 4]
            if body[0] == 0x10 and len(body) >= 26:     # transmit request: 4-byte ID, 8 data bytes
                self.command(int.from_bytes(body[14:18], 'big'), body[18:26])
            elif body[0] == 0x08 and len(body) >= 4:
                self.xb_at(body[1], body[2:4].decode('ascii', 'replace'), body[4:])
            else:
                log(f'API frame type 0x{body[0]:02X} ignored:', body.hex(' '))

    def command(self, can_id, d):
        """A CAN frame from the pit: on CAN ID 701 a command for the RX box."""
        if self.paused:
            return
        if can_id != CMD_ID:
            log(f'frame for CAN ID 0x{can_id:X} ignored:', d.hex(' '))
        elif d[0] == 0x00:
            pace = (d[1] >> 2) & 7
            pace = pace - 8 if pace & 4 else pace
            text = d[3:7].rstrip(b'\0').decode('latin-1')
            log(f'driver message: pit now={d[1] & 1} save fuel={d[1] >> 1 & 1} pace={pace:+d} '
                f'clear={d[2] & 1} ack={d[2] >> 1 & 1} text={text!r}')
            if d[2] & 3 and self.driver:
                log(f'driver status {self.driver} cleared by the pit')
                self.driver = 0
        elif d[0] == 0x01:
            can = int.from_bytes(d[1:5], 'big')
            if can not in self.filters:
                self.filters.append(can)
            log(f'filter add 0x{can:X}; filters:', ' '.join(f'0x{f:X}' for f in self.filters))
        elif d[0] == 0x02:
            log(f'filter request; replying with {len(self.filters)} filters')
            for i, can in enumerate(self.filters):
                self.out(CMD_ID, bytes([0x02, len(self.filters), i]) + can.to_bytes(4, 'big') + b'\0')
        elif d[0] == 0x03:
            self.filters.clear()
            log('filters cleared')
        else:
            log(f'unknown command 0x{d[0]:02X}:', d.hex(' '))

    # ---- radio settings
    def enter_cmd_mode(self):
        self.cmd_mode, self.plus, self.plus_t = True, 0, None
        self.rx.clear()
        self.line.clear()
        log('+++: AT command mode')
        self.write(b'OK\r\n')

    def at_command(self, line):
        self.write(line.encode() + b'\r\n')    # echo
        up = line.upper()
        if up[:2] not in ('AT', 'RT'):
            return self.write(b'ERROR\r\n')
        radio, c, reply = self.sik[up[0]], up[2:], ['OK']
        who = 'local' if up[0] == 'A' else 'remote'
        if c == 'I':
            reply = [f'RFD SiK stand-in ({who} radio, rxbox.py)']
        elif c == 'I5':
            reply = [f'S{i}:{name}={v}' for i, ((name, _), v) in enumerate(zip(SIK, radio.regs))]
        elif m := re.fullmatch(r'S(\d+)\?', c):
            reply = [str(radio.regs[int(m[1])])] if int(m[1]) < len(SIK) else ['ERROR']
        elif m := re.fullmatch(r'S(\d+)=(\d+)', c):
            if 0 < int(m[1]) < len(SIK):
                radio.regs[int(m[1])] = int(m[2])
            else:
                reply = ['ERROR']
        elif c == '&W':
            radio.save()
        elif c == '&F':
            radio.factory()
        elif c.startswith('&E=') and re.fullmatch(r'[0-9A-F]{32}', c[3:]):
            radio.key = line[5:]
        elif c == '&E?':
            reply = [radio.key]
        elif c == 'Z':                         # reboot with the saved settings
            radio.reboot()
            reply = []
            if who == 'local':
                self.cmd_mode, self.quiet_until = False, time.monotonic() + 1.5
        else:
            reply = ['ERROR']
        log(f'{line} ->', ' | '.join(reply) if reply else '(reboot)')
        self.write(b''.join(r.encode() + b'\r\n' for r in reply))
        if not self.cmd_mode:
            self.rx.clear()
            log('AT command mode left')

    def xb_at(self, frame_id, cmd, value):
        status, data = 0, b''
        if cmd == 'WR':                                 # write to flash: nothing to do here
            pass
        elif cmd not in self.xb:
            status = 2                                  # invalid command
        elif not value:
            data = self.xb[cmd]
        elif cmd in self.xb_ro:
            status = 1                                  # error: read only
        else:
            self.xb[cmd] = bytes(value)
        log(f'AT {cmd} {value.hex(" ")} (frame {frame_id}) -> status {status}', data.hex(' '))
        if frame_id:
            self.xb_frame(bytes([0x88, frame_id]) + cmd.encode('ascii', 'replace')[:2] + bytes([status]) + data)

    def stdin(self, line):
        w = line.split()
        if len(w) == 2 and w[0] == 'driver' and w[1].isdigit():
            self.driver = int(w[1]) & 0xFF
        elif w in (['pause'], ['resume']):
            self.paused = w[0] == 'pause'
        elif w:
            log("stdin: 'driver N', 'pause' or 'resume'")
            return
        log(f'driver status {self.driver}, radio traffic {"paused" if self.paused else "on"}')


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument('radio', choices=['CrewChief_RFD', 'CrewChief_XBSXPRO'])
    p.add_argument('link', help='path of the link to the pseudo-terminal (raceRx.comPort)')
    p.add_argument('--frames', help='CAN frames to send: a line is a CAN ID and 8 data bytes in hex')
    p.add_argument('--filters', default='', help='CAN IDs in hex the box starts with, e.g. 100,101')
    a = p.parse_args()
    master, slave = os.openpty()
    tty.setraw(slave)            # the raw settings stay on the pty once the slave is closed
    name = os.ttyname(slave)
    os.close(slave)              # so that the master hangs up while the pit side has the port closed
    os.set_blocking(master, False)
    if os.path.islink(a.link):
        os.unlink(a.link)
    os.symlink(name, a.link)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    signal.signal(signal.SIGHUP, lambda *_: sys.exit(0))
    try:
        box = Box(a, master)
        log(f'{a.radio} RX box stand-in on {a.link} -> {name}; {len(box.frames)} frames '
            f'at {RATE}/s; filters:', ' '.join(f'0x{f:X}' for f in box.filters) or 'none')
        inputs = [sys.stdin]
        while True:
            box.tick(time.monotonic())
            # a hung-up master reads as ready (EIO at once), so it is read only while the port is open
            ready = select.select(inputs + ([master] if box.port_open() else []), [], [], 0.02)[0]
            if master in ready:
                try:
                    box.receive(os.read(master, 4096), time.monotonic())
                except (BlockingIOError, OSError):
                    pass
            if sys.stdin in ready:
                line = sys.stdin.readline()
                box.stdin(line) if line else inputs.remove(sys.stdin)
    except KeyboardInterrupt:
        pass
    finally:
        if os.path.islink(a.link):
            os.unlink(a.link)
        os.close(master)


if __name__ == '__main__':
    main()
