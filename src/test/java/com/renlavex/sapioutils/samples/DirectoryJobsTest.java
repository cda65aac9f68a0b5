package com.renlavex.sapioutils.samples;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.managers.DirectoryManager;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

class DirectoryJobsTest {

	@Test
	void folderTreeIsCreatedOnceAndFoundAgain() throws Exception {
		try (HostFixture host = new HostFixture()) {
			DirectoryManager directories = host.managerContext(List.of()).getManager(DirectoryManager.class);

			DataRecord month = directories.getMonthFolder("Reports");
			host.records.storeAndCommit("folders", host.user);

			DataRecord root = directories.getRootLevelFolder("Reports");
			DataRecord year = directories.getYearFolder("Reports");
			assertEquals(List.of(root), year.getParentsOfType("Directory", host.user));
			assertEquals(List.of(year), month.getParentsOfType("Directory", host.user));
			assertEquals(List.of(host.user.getRootDirectory()), root.getParentsOfType("Directory", host.user));
			assertEquals(List.of(LocalDate.now().getYear() + "", LocalDate.now().format(DateTimeFormatter.ofPattern("MMMM"))),
					List.of(year.getStringVal("DirectoryName", host.user), month.getStringVal("DirectoryName", host.user)));
			assertEquals(month, directories.getMonthFolder("Reports"));
			assertEquals(directories.getChildFolder("Reports", "Plates"), directories.getChildFolder(root, "Plates"));
			assertEquals(1, host.records.queryDataRecords("Directory", "DirectoryName", List.of("Plates"), host.user).size());
			assertEquals(null, directories.getYearFolder(null));
		}
	}
}
