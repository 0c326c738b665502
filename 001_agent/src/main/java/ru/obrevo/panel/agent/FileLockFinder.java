/*
 * Finds which processes hold a server's files open, and reports the command lines of the target
 * processes, by running a PowerShell script that uses the Windows Restart Manager. lookupReport
 * caches one report per server directory, keyed by the target processes, while findLockingPids
 * always scans afresh. scanLocks writes the script to a temporary file, runs it with the pids and
 * paths as arguments, and sends its output to another temporary file. parseReport then turns that
 * output into a ProcessCandidates. Any failure or timeout yields an empty result instead of an
 * exception.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

final class FileLockFinder {
	private static final long PROCESS_SCAN_TIMEOUT_SECONDS = 25;
	private static final long NEGATIVE_CACHE_MILLIS = 60_000;
	/**
	 * Only lookupReport reads or writes this map, and it is synchronized on the class.
	 */
	private static final Map<Path, CachedReport> reportCache = new HashMap<>();
	/**
	 * Directory for the temporary script and output files; it should be set through setTempDir
	 * before the first scan.
	 */
	private static Path tempDir;

	static void setTempDir(Path tempDir) {
		FileLockFinder.tempDir = tempDir;
	}

	static synchronized ProcessCandidates lookupReport(Path serverDir, List<ProcessHandle> targets,
			List<Path> locked) {
		// The key is the sorted "pid@start" strings joined by commas, so the order of targets does
		// not matter.
		String key = targets.stream().map(FileLockFinder::describeProcess).sorted().collect(Collectors.joining(","));
		CachedReport cached = reportCache.get(serverDir);
		long now = System.currentTimeMillis();
		// reports without holders are only reused for a limited time
		if (cached != null && cached.targets.equals(key)
				&& (!cached.report.holders.isEmpty() || now - cached.scannedAt < NEGATIVE_CACHE_MILLIS))
			return cached.report;
		ProcessCandidates report = scanLocks(targets, locked);
		reportCache.put(serverDir, new CachedReport(key, report, now));
		return report;
	}

	private static String describeProcess(ProcessHandle process) {
		// The start time is added so that a reused pid gives a different key. If the start time is
		// unavailable, only the pid and "@" remain.
		String started = process.info().startInstant().map(Object::toString).orElse("");
		return process.pid() + "@" + started;
	}

	static Set<Long> findLockingPids(List<ProcessHandle> targets, List<Path> locked) {
		// With no targets or no files there is nothing to ask, so no PowerShell process is
		// started.
		if (targets.isEmpty() || locked.isEmpty())
			return Set.of();
		return scanLocks(targets, locked).holders();
	}

	private static ProcessCandidates scanLocks(List<ProcessHandle> targets, List<Path> locked) {
		Path script = null;
		try {
			script = Files.createTempFile(tempDir, "processes-", ".ps1");
			Files.write(script, PROCESS_SCAN_SCRIPT.getBytes(StandardCharsets.US_ASCII));
			// All pids go into one comma-joined argument, which the script turns into a WMI filter
			// such as "ProcessId=1 OR ProcessId=2".
			ArrayList<String> command = new ArrayList<>(List.of(findPowerShell(), "-NoProfile", "-NonInteractive",
					"-ExecutionPolicy", "Bypass", "-File", script.toString(),
					targets.stream().map(p -> String.valueOf(p.pid())).collect(Collectors.joining(","))));
			// Each path is passed as a separate argument, and the script gathers them through
			// ValueFromRemainingArguments.
			locked.forEach(path -> command.add(path.toString()));
			Path outputFile = Files.createTempFile(tempDir, "processes-", ".txt");

			Process process = null;
			try {
				// Stderr is merged into the output file. Error lines lack the "L" or "H" prefix,
				// so parseReport skips them.
				process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(outputFile.toFile())
						.start();
				// Closing stdin gives the child an immediate end of input.
				process.getOutputStream().close();
				if (!process.waitFor(PROCESS_SCAN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
					process.destroyForcibly();
					return new ProcessCandidates(Map.of(), Set.of());
				}
				// The file is decoded as UTF-8, which matches the BOM-less UTF-8 output encoding
				// the script sets.
				return parseReport(new String(Files.readAllBytes(outputFile), StandardCharsets.UTF_8));
			} finally {
				// An interrupted wait leaves no scan running.
				if (process != null)
					process.destroyForcibly();
				Files.deleteIfExists(outputFile);
			}
		} catch (IOException | RuntimeException ignored) {
			return new ProcessCandidates(Map.of(), Set.of());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new ProcessCandidates(Map.of(), Set.of());
		} finally {
			deleteQuietly(script);
		}
	}

	private static void deleteQuietly(Path path) {
		try {
			if (path != null)
				Files.deleteIfExists(path);
		} catch (IOException ignored) {
			// best effort
		}
	}

	private static String findPowerShell() {
		String systemRoot = System.getenv("SystemRoot");
		if (systemRoot == null)
			return "powershell";
		// This is the full path to Windows PowerShell. Without SystemRoot, the bare name is
		// resolved through PATH.
		return Path.of(systemRoot, "System32", "WindowsPowerShell", "v1.0", "powershell.exe").toString();
	}

	private static ProcessCandidates parseReport(String text) {
		Map<Long, String> commands = new HashMap<>();
		Set<Long> reported = new HashSet<>();
		for (String line : text.split("\\R")) {
			// The limit of 3 keeps tabs inside a command line within the third field. "L" lines
			// map a pid to its command line, and "H" lines name a pid that holds a file.
			String[] fields = line.split("\t", 3);
			try {
				if (fields.length == 3 && fields[0].equals("L")) {
					commands.put(Long.parseLong(fields[1]), fields[2]);
				} else if (fields.length == 2 && fields[0].equals("H")) {
					reported.add(Long.parseLong(fields[1]));
				}
			} catch (NumberFormatException ignored) {
				// skip malformed lines
			}
		}
		return new ProcessCandidates(commands, reported);
	}

	/**
	 * The script first prints an "L" line for each target process that has a command line. If
	 * files were given, it then asks the Restart Manager for their holders. The first RmGetList
	 * call only reports the needed size. The second call fills an array of needed plus eight
	 * entries and returns count pids, each printed as an "H" line.
	 */
	private static final String PROCESS_SCAN_SCRIPT = """
			param([string]$Pids, [Parameter(ValueFromRemainingArguments=$true)][string[]]$Files)
			$ErrorActionPreference = 'SilentlyContinue'
			[Console]::OutputEncoding = New-Object System.Text.UTF8Encoding($false)
			$filter = 'ProcessId=' + ($Pids -replace ',', ' OR ProcessId=')
			foreach ($p in Get-CimInstance Win32_Process -Filter $filter) {
			  if ($p.CommandLine) { [Console]::Out.WriteLine("L`t$($p.ProcessId)`t$($p.CommandLine)") }
			}
			if (-not $Files) { exit 0 }
			$source = @'
			using System;
			using System.Collections.Generic;
			using System.Runtime.InteropServices;
			public static class FileHolders {
			  [StructLayout(LayoutKind.Sequential)]
			  struct Unique { public int Pid; public uint Low; public uint High; }
			  [StructLayout(LayoutKind.Sequential, CharSet = CharSet.Unicode)]
			  struct Info {
			    public Unique Process;
			    [MarshalAs(UnmanagedType.ByValTStr, SizeConst = 256)] public string App;
			    [MarshalAs(UnmanagedType.ByValTStr, SizeConst = 64)] public string Service;
			    public int Type; public uint Status; public uint Session;
			    [MarshalAs(UnmanagedType.Bool)] public bool Restartable;
			  }
			  [DllImport("rstrtmgr.dll", CharSet = CharSet.Unicode)]
			  static extern int RmStartSession(out uint handle, int flags, string key);
			  [DllImport("rstrtmgr.dll")]
			  static extern int RmEndSession(uint handle);
			  [DllImport("rstrtmgr.dll", CharSet = CharSet.Unicode)]
			  static extern int RmRegisterResources(uint handle, uint files, string[] names, uint apps, IntPtr unique, uint services, string[] serviceNames);
			  [DllImport("rstrtmgr.dll")]
			  static extern int RmGetList(uint handle, out uint needed, ref uint count, [In, Out] Info[] list, ref uint reasons);
			  public static int[] Of(string[] files) {
			    uint handle;
			    if (RmStartSession(out handle, 0, Guid.NewGuid().ToString("N")) != 0) return new int[0];
			    try {
			      if (RmRegisterResources(handle, (uint)files.Length, files, 0, IntPtr.Zero, 0, null) != 0) return new int[0];
			      uint needed = 0, count = 0, reasons = 0;
			      int code = RmGetList(handle, out needed, ref count, null, ref reasons);
			      if (code == 0 || needed == 0) return new int[0];
			      Info[] list = new Info[needed + 8];
			      count = (uint)list.Length;
			      if (RmGetList(handle, out needed, ref count, list, ref reasons) != 0) return new int[0];
			      List<int> found = new List<int>();
			      for (int i = 0; i < count; i++) found.Add(list[i].Process.Pid);
			      return found.ToArray();
			    } finally {
			      RmEndSession(handle);
			    }
			  }
			}
			'@
			Add-Type -TypeDefinition $source
			foreach ($id in [FileHolders]::Of($Files)) { [Console]::Out.WriteLine("H`t$id") }
			""";

	/** Командные строки процессов Java по pid и pid, держащие файлы сервера. */
	record ProcessCandidates(Map<Long, String> commandLines, Set<Long> holders) {
	}

	/** Отчёт для набора процессов targets и время его получения. */
	private record CachedReport(String targets, ProcessCandidates report, long scannedAt) {
	}
}
