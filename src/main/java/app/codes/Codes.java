/*
 * Defines a fixed catalogue of public static final constants, each pairing an int number with one
 * of the value kinds nested in NovaValue: Flag, Count, Index, Limit, Offset, Span, Wide, Mask,
 * Enum, Ratio or Code. Each field is built once, when the class is initialized, by passing an int
 * literal to that kind's constructor. The fields are set up in the order they are written, but no
 * initializer reads another field, so no field's value depends on that order. There are no
 * methods, so callers read the fields directly by name. Apart from Code1048577B, each field's name
 * is Code followed by exactly the number passed to its constructor. The single-type import of
 * NovaValue.Enum shadows java.lang.Enum, so Enum in this file always means the nested type.
 */
package app.codes;

import app.codes.NovaValue.Code;
import app.codes.NovaValue.Count;
import app.codes.NovaValue.Enum;
import app.codes.NovaValue.Flag;
import app.codes.NovaValue.Index;
import app.codes.NovaValue.Limit;
import app.codes.NovaValue.Mask;
import app.codes.NovaValue.Offset;
import app.codes.NovaValue.Ratio;
import app.codes.NovaValue.Span;
import app.codes.NovaValue.Wide;

/**
 * Being abstract, the class cannot be created with new, although it still gets Java's default
 * constructor, so a subclass could extend it; nothing here needs an instance, because every member
 * is static. The fields are not kept in strict numeric order: for example, 1049617 comes before
 * 1049588, 1052696 before 1052659, and 1064602 before 1064581. Search for a constant by its name
 * rather than by its position. When adding a constant, keep the field name, the number comment
 * above it and the constructor argument the same, as the existing entries do.
 */
public abstract class Codes {

	// 1
	public static final Flag Code1 = new Flag(1);
		
	// 2
	public static final Count Code2 = new Count(2);
	
	// 3
	public static final Count Code3 = new Count(3);

	// 4
	public static final Index Code4 = new Index(4);
	
	// 1048577
	public static final Count Code1048577 = new Count(1048577);
	/**
	 * Carries the same number, 1048577, as Code1048577 just above, but wraps it in Offset instead
	 * of Count. The B suffix is the only thing that keeps the two field names distinct, because a
	 * name built from the number alone would collide with the field above. This is the one field
	 * whose name is not simply Code plus its constructor's number.
	 */
	public static final Offset Code1048577B = new Offset(1048577);
	
	// 1048578
	public static final Index Code1048578 = new Index(1048578);
	
	// 1049578
	public static final Flag Code1049578 = new Flag(1049578);
	
	// 1049583
	public static final Index Code1049583 = new Index(1049583);
	
	// 1049584
	public static final Flag Code1049584 = new Flag(1049584);
	
	// 1049585
	public static final Flag Code1049585 = new Flag(1049585);
	
	// 1049586
	public static final Flag Code1049586 = new Flag(1049586);
	
	
	// 1049617
	public static final Index Code1049617 = new Index(1049617);
	
	// 1049588
	public static final Limit Code1049588 = new Limit(1049588);

	// 1049589
	public static final Index Code1049589 = new Index(1049589);
	
	// 1049590
	public static final Count Code1049590 = new Count(1049590);
	
	// 1049591
	public static final Span Code1049591 = new Span(1049591);
	
	// 1049592
	public static final Index Code1049592 = new Index(1049592);
	
	// 1049593
	public static final Index Code1049593 = new Index(1049593);
	
	// 1049596
	public static final Index Code1049596 = new Index(1049596);
	
	// 1049597
	public static final Enum Code1049597 = new Enum(1049597);
	
	// 1049598
	public static final Index Code1049598 = new Index(1049598);
	
	// 1049599
	public static final Flag Code1049599 = new Flag(1049599);
	
	// 1049600
	public static final Index Code1049600 = new Index(1049600);
	
	// 1049601
	public static final Index Code1049601 = new Index(1049601);
	
	// 1049602
	public static final Index Code1049602 = new Index(1049602);
	
	// 1049603
	public static final Index Code1049603 = new Index(1049603);
	
	// 1049604
	public static final Flag Code1049604 = new Flag(1049604);
	
	// 1049605
	public static final Count Code1049605 = new Count(1049605);
	
	// 1049606
	public static final Index Code1049606 = new Index(1049606);
	
	// 1049607
	public static final Index Code1049607 = new Index(1049607);
	
	// 1049608
	public static final Index Code1049608 = new Index(1049608);
	
	// 1049609
	public static final Index Code1049609 = new Index(1049609);
	// 1049610
	public static final Flag Code1049610 = new Flag(1049610);
	// 1049611
	public static final Index Code1049611 = new Index(1049611);
	
	// 1049612
	public static final Index Code1049612 = new Index(1049612);
	
	// 1049613
	public static final Index Code1049613 = new Index(1049613);
	
	// 1049614
	public static final Index Code1049614 = new Index(1049614);
	
	// 1049615
	public static final Index Code1049615 = new Index(1049615);
	
	// 1049616
	public static final Index Code1049616 = new Index(1049616);
	
	// 1050576
	public static final Count Code1050576 = new Count(1050576);
	
	// 1050577
	public static final Flag Code1050577 = new Flag(1050577);
	
	// 1051576
	public static final Index Code1051576 = new Index(1051576);
	
	// 1051577
	public static final Index Code1051577 = new Index(1051577);
	
	// 1052576
	public static final Limit Code1052576 = new Limit(1052576);
	
	// 1052577
	public static final Index Code1052577 = new Index(1052577);
	
	// 1052578
	public static final Flag Code1052578 = new Flag(1052578);
	
	// 1052579
	public static final Wide Code1052579 = new Wide(1052579);
	
	// 1052585
	public static final Index Code1052585 = new Index(1052585);
	
	// 1052586
	public static final Index Code1052586 = new Index(1052586);
	
	// 1052587
	public static final Flag Code1052587 = new Flag(1052587);
	
	// 1052588
	public static final Index Code1052588 = new Index(1052588);
	
	// 1052589
	public static final Index Code1052589 = new Index(1052589);
	
	// 1052590
	public static final Index Code1052590 = new Index(1052590);
	
	// 1052591
	public static final Offset Code1052591 = new Offset(1052591);
	
	// 1052594
	public static final Flag Code1052594 = new Flag(1052594);
	
	// 1052595
	public static final Index Code1052595 = new Index(1052595);
	
	// 1052596
	public static final Flag Code1052596 = new Flag(1052596);
	
	// 1052597
	public static final Index Code1052597 = new Index(1052597);
	
	// 1052598
	public static final Index Code1052598 = new Index(1052598);
	
	// 1052601
	public static final Flag Code1052601 = new Flag(1052601);
	
	// 1052602
	public static final Flag Code1052602 = new Flag(1052602);
	
	// 1052603
	public static final Index Code1052603 = new Index(1052603);
	
	// 1052604
	public static final Index Code1052604 = new Index(1052604);
	
	// 1052605
	public static final Index Code1052605 = new Index(1052605);
	
	// 1052606
	public static final Index Code1052606 = new Index(1052606);
	
	// 1052607
	public static final Index Code1052607 = new Index(1052607);
	
	// 1052608
	public static final Index Code1052608 = new Index(1052608);
	
	// 1052609
	public static final Index Code1052609 = new Index(1052609);
	
	// 1052610
	public static final Index Code1052610 = new Index(1052610);
	
	// 1052611
	public static final Index Code1052611 = new Index(1052611);
	
	// 1052612
	public static final Index Code1052612 = new Index(1052612);
	
	// 1052613
	public static final Index Code1052613 = new Index(1052613);
	
	// 1052614
	public static final Index Code1052614 = new Index(1052614);
	
	// 1052615
	public static final Index Code1052615 = new Index(1052615);
	
	// 1052616
	public static final Index Code1052616 = new Index(1052616);
	
	// 1052617
	public static final Index Code1052617 = new Index(1052617);
	
	// 1052618
	public static final Index Code1052618 = new Index(1052618);
	
	// 1052620
	public static final Flag Code1052620 = new Flag(1052620);
	
	// 1052621
	public static final Count Code1052621 = new Count(1052621);
	
	// 1052622
	public static final Count Code1052622 = new Count(1052622);
	
	// 1052623
	public static final Index Code1052623 = new Index(1052623);
	
	// 1052624
	public static final Limit Code1052624 = new Limit(1052624);
	
	// 1052625
	public static final Flag Code1052625 = new Flag(1052625);
	
	// 1052626
	public static final Count Code1052626 = new Count(1052626);
	
	// 1052627
	public static final Count Code1052627 = new Count(1052627);
	
	// 1052628
	public static final Index Code1052628 = new Index(1052628);
	
	// 1052629
	public static final Limit Code1052629 = new Limit(1052629);
	
	// 1052630
	public static final Flag Code1052630 = new Flag(1052630);
	
	// 1052631
	public static final Count Code1052631 = new Count(1052631);
	
	// 1052632
	public static final Count Code1052632 = new Count(1052632);
	
	// 1052633
	public static final Index Code1052633 = new Index(1052633);
	
	// 1052634
	public static final Limit Code1052634 = new Limit(1052634);
	
	// 1052635
	public static final Flag Code1052635 = new Flag(1052635);
	
	// 1052636
	public static final Index Code1052636 = new Index(1052636);
	
	// 1052637
	public static final Limit Code1052637 = new Limit(1052637);
	
	// 1052638
	public static final Flag Code1052638 = new Flag(1052638);
	
	// 1052639
	public static final Count Code1052639 = new Count(1052639);
	
	// 1052640
	public static final Count Code1052640 = new Count(1052640);
	
	// 1052641
	public static final Limit Code1052641 = new Limit(1052641);
	
	// 1052642
	public static final Index Code1052642 = new Index(1052642);
	
	// 1052643
	public static final Flag Code1052643 = new Flag(1052643);
	
	// 1052644
	public static final Index Code1052644 = new Index(1052644);
	
	// 1052645
	public static final Index Code1052645 = new Index(1052645);
	
	// 1052646
	public static final Index Code1052646 = new Index(1052646);
	
	// 1052647
	public static final Index Code1052647 = new Index(1052647);
	
	// 1052648
	public static final Index Code1052648 = new Index(1052648);
	
	// 1052649
	public static final Index Code1052649 = new Index(1052649);
	
	// 1052650
	public static final Index Code1052650 = new Index(1052650);
	
	// 1052651
	public static final Index Code1052651 = new Index(1052651);
	
	// 1052652
	public static final Index Code1052652 = new Index(1052652);
	
	// 1052653
	public static final Index Code1052653 = new Index(1052653);
	
	// 1052654
	public static final Limit Code1052654 = new Limit(1052654);
	
	// 1052655
	public static final Offset Code1052655 = new Offset(1052655);
	
	// 1052656
	public static final Limit Code1052656 = new Limit(1052656);
	
	// 1052657
	public static final Offset Code1052657 = new Offset(1052657);
	
	// 1052658
	public static final Index Code1052658 = new Index(1052658);
	
	// 1052696
	public static final Count Code1052696 = new Count(1052696);
	
	// 1052659
	public static final Index Code1052659 = new Index(1052659);
	
	// 1052660
	public static final Index Code1052660 = new Index(1052660);
	
	// 1052661
	public static final Flag Code1052661 = new Flag(1052661);
	
	// 1052662
	public static final Flag Code1052662 = new Flag(1052662);
	
	// 1052663
	public static final Flag Code1052663 = new Flag(1052663);
	
	// 1052664
	public static final Flag Code1052664 = new Flag(1052664);
	
	// 1052665
	public static final Flag Code1052665 = new Flag(1052665);
	
	// 1052666
	public static final Flag Code1052666 = new Flag(1052666);
	
	// 1052667
	public static final Flag Code1052667 = new Flag(1052667);
	
	// 1052668
	public static final Flag Code1052668 = new Flag(1052668);
	
	// 1052669
	public static final Index Code1052669 = new Index(1052669);
	
	// 1052670
	public static final Index Code1052670 = new Index(1052670);
	
	// 1052671
	public static final Index Code1052671 = new Index(1052671);
	
	// 1052672
	public static final Index Code1052672 = new Index(1052672);
	
	// 1052673
	public static final Offset Code1052673 = new Offset(1052673);
	
	// 1052674
	public static final Offset Code1052674 = new Offset(1052674);
	
	// 1052675
	public static final Index Code1052675 = new Index(1052675);
	
	// 1052676
	public static final Index Code1052676 = new Index(1052676);

	// 1052677
	public static final Index Code1052677 = new Index(1052677);

	// 1052678
	public static final Index Code1052678 = new Index(1052678);

	// 1052679
	public static final Index Code1052679 = new Index(1052679);

	// 1052680
	public static final Index Code1052680 = new Index(1052680);

	/**
	 * Wraps 1052682 as an Index and follows the same rule as its neighbours: the field name ends
	 * in the number passed to the constructor. Unlike the fields around it, it has no number
	 * comment above it, so the name is the only place that number appears outside the constructor
	 * call.
	 */
	public static final Index Code1052682 = new Index(1052682);

	// 1052683
	public static final Index Code1052683 = new Index(1052683);

	// 1052684
	public static final Index Code1052684 = new Index(1052684);

	// 1052685
	public static final Flag Code1052685 = new Flag(1052685);

	// 1052686
	public static final Flag Code1052686 = new Flag(1052686);
	// 1052687
	public static final Index Code1052687 = new Index(1052687);

	// 1052688
	public static final Index Code1052688 = new Index(1052688);

	// 1052689
	public static final Ratio Code1052689 = new Ratio(1052689);

	// 1052690
	public static final Ratio Code1052690 = new Ratio(1052690);

	// 1052691
	public static final Index Code1052691 = new Index(1052691);

	// 1052692
	public static final Index Code1052692 = new Index(1052692);

	// 1052693
	public static final Offset Code1052693 = new Offset(1052693);
	
	// 1052695
	public static final Index Code1052695 = new Index(1052695);

	// 1053576
	public static final Limit Code1053576 = new Limit(1053576);
	
	// 1053577
	public static final Index Code1053577 = new Index(1053577);
	
	// 1053578
	public static final Index Code1053578 = new Index(1053578);
	
	// 1053579
	public static final Flag Code1053579 = new Flag(1053579);
	
	// 1053580
	public static final Enum Code1053580 = new Enum(1053580);
	
	// 1053587
	public static final Index Code1053587 = new Index(1053587);
	
	// 1053582
	public static final Count Code1053582 = new Count(1053582);
	
	// 1053583
	public static final Count Code1053583 = new Count(1053583);
	
	// 1053584
	public static final Flag Code1053584 = new Flag(1053584);
	
	// 1053585
	public static final Index Code1053585 = new Index(1053585);
	
	// 1053586
	public static final Count Code1053586 = new Count(1053586);
	
	// 1054576
	public static final Flag Code1054576 = new Flag(1054576);
	
	// 1054577
	public static final Enum Code1054577 = new Enum(1054577);
	
	// 1054578
	public static final Enum Code1054578 = new Enum(1054578);
	
	// 1054579
	public static final Count Code1054579 = new Count(1054579);
	
	// 1054580
	public static final Flag Code1054580 = new Flag(1054580);
	
	// 1054581
	public static final Flag Code1054581 = new Flag(1054581);
	
	// 1054582
	public static final Flag Code1054582 = new Flag(1054582);
	
	// 1054583
	public static final Flag Code1054583 = new Flag(1054583);
	
	// 1054584
	public static final Index Code1054584 = new Index(1054584);
	
	// 1054585
	public static final Index Code1054585 = new Index(1054585);
	
	// 1055576
	public static final Flag Code1055576 = new Flag(1055576);
	
	// 1055577
	public static final Enum Code1055577 = new Enum(1055577);

	// 1055578
	public static final Enum Code1055578 = new Enum(1055578);

	// 1055579
	public static final Offset Code1055579 = new Offset(1055579);
	// 1055580
	public static final Flag Code1055580 = new Flag(1055580);
	// 1055581
	public static final Flag Code1055581 = new Flag(1055581);

	// 1055582
	public static final Flag Code1055582 = new Flag(1055582);
	// 1055583
	public static final Flag Code1055583 = new Flag(1055583);
	// 1055584
	public static final Index Code1055584 = new Index(1055584);
	// 1055585
	public static final Index Code1055585 = new Index(1055585);
	// 1056576
	public static final Wide Code1056576 = new Wide(1056576);
	// 1056577
	public static final Mask Code1056577 = new Mask(1056577);
	// 1056578
	public static final Index Code1056578 = new Index(1056578);
	// 1056579
	public static final Index Code1056579 = new Index(1056579);
	// 1056580
	public static final Limit Code1056580 = new Limit(1056580);
	// 1056581
	public static final Index Code1056581 = new Index(1056581);
	// 1056582
	public static final Count Code1056582 = new Count(1056582);
	// 1056583
	public static final Count Code1056583 = new Count(1056583);
	// 1056584
	public static final Count Code1056584 = new Count(1056584);
	// 1056585
	public static final Flag Code1056585 = new Flag(1056585);
	// 1056586
	public static final Flag Code1056586 = new Flag(1056586);
	// 1056587
	public static final Flag Code1056587 = new Flag(1056587);
	// 1056588
	public static final Index Code1056588 = new Index(1056588);
	// 1056589
	public static final Index Code1056589 = new Index(1056589);
	// 1056590
	public static final Index Code1056590 = new Index(1056590);
	// 1056591
	public static final Offset Code1056591 = new Offset(1056591);
	// 1056592
	public static final Offset Code1056592 = new Offset(1056592);
	// 1056593
	public static final Flag Code1056593 = new Flag(1056593);
	// 1056594
	public static final Index Code1056594 = new Index(1056594);
	// 1056595
	public static final Index Code1056595 = new Index(1056595);
	// 1056596
	public static final Index Code1056596 = new Index(1056596);
	// 1056597
	public static final Flag Code1056597 = new Flag(1056597);
	// 1056598
	public static final Offset Code1056598 = new Offset(1056598);
	// 1056599
	public static final Offset Code1056599 = new Offset(1056599);
	// 1056600
	public static final Count Code1056600 = new Count(1056600);
	// 1056601
	public static final Count Code1056601 = new Count(1056601);
	// 1056602
	public static final Count Code1056602 = new Count(1056602);
	// 1056603
	public static final Index Code1056603 = new Index(1056603);
	// 1056604
	public static final Index Code1056604 = new Index(1056604);
	// 1056605
	public static final Index Code1056605 = new Index(1056605);
	// 1056606
	public static final Index Code1056606 = new Index(1056606);
	// 1056607
	public static final Index Code1056607 = new Index(1056607);
	// 1056608
	public static final Index Code1056608 = new Index(1056608);
	// 1056609
	public static final Index Code1056609 = new Index(1056609);
	// 1056610
	public static final Flag Code1056610 = new Flag(1056610);
	// 1056617
	public static final Flag Code1056617 = new Flag(1056617);
	// 1056611
	public static final Count Code1056611 = new Count(1056611);
	// 1056612
	public static final Count Code1056612 = new Count(1056612);
	// 1056613
	public static final Count Code1056613 = new Count(1056613);
	// 1056614
	public static final Count Code1056614 = new Count(1056614);
	// 1056615
	public static final Count Code1056615 = new Count(1056615);
	// 1056616
	public static final Count Code1056616 = new Count(1056616);
	// 1057576
	public static final Offset Code1057576 = new Offset(1057576);
	// 1058576
	public static final Offset Code1058576 = new Offset(1058576);
	// 1058577
	public static final Offset Code1058577 = new Offset(1058577);
	// 1058578
	public static final Offset Code1058578 = new Offset(1058578);
	// 1058579
	public static final Index Code1058579 = new Index(1058579);
	// 1058580
	public static final Index Code1058580 = new Index(1058580);
	// 1058581
	public static final Count Code1058581 = new Count(1058581);
	// 1059576
	public static final Wide Code1059576 = new Wide(1059576);
	// 1059577
	public static final Index Code1059577 = new Index(1059577);
	// 1059578
	public static final Index Code1059578 = new Index(1059578);
	// 1060576
	public static final Flag Code1060576 = new Flag(1060576);
	// 1060577
	public static final Index Code1060577 = new Index(1060577);
	// 1060578
	public static final Index Code1060578 = new Index(1060578);
	// 1060579
	public static final Index Code1060579 = new Index(1060579);
	// 1060580
	public static final Index Code1060580 = new Index(1060580);
	// 1060581
	public static final Index Code1060581 = new Index(1060581);
	// 1060582
	public static final Index Code1060582 = new Index(1060582);
	// 1060583
	public static final Index Code1060583 = new Index(1060583);
	// 1060584
	public static final Flag Code1060584 = new Flag(1060584);
	// 1060585
	public static final Offset Code1060585 = new Offset(1060585);
	// 1060586
	public static final Flag Code1060586 = new Flag(1060586);
	// 1060587
	public static final Flag Code1060587 = new Flag(1060587);
	// 1060588
	public static final Index Code1060588 = new Index(1060588);
	// 1060589
	public static final Index Code1060589 = new Index(1060589);
	// 1060590
	public static final Ratio Code1060590 = new Ratio(1060590);
	// 1060591
	public static final Index Code1060591 = new Index(1060591);
	// 1060592
	public static final Index Code1060592 = new Index(1060592);
	// 1060593
	public static final Index Code1060593 = new Index(1060593);
	// 1060594
	public static final Index Code1060594 = new Index(1060594);
	// 1060595
	public static final Index Code1060595 = new Index(1060595);
	// 1060596
	public static final Index Code1060596 = new Index(1060596);
	// 1060597
	public static final Count Code1060597 = new Count(1060597);
	// 1062576
	public static final Index Code1062576 = new Index(1062576);
	// 1062577
	public static final Index Code1062577 = new Index(1062577);
	// 1062578
	public static final Index Code1062578 = new Index(1062578);
	// 1062579
	public static final Index Code1062579 = new Index(1062579);
	// 1062580
	public static final Index Code1062580 = new Index(1062580);
	// 1062581
	public static final Index Code1062581 = new Index(1062581);
	// 1062582
	public static final Index Code1062582 = new Index(1062582);
	// 1062583
	public static final Index Code1062583 = new Index(1062583);
	// 1062584
	public static final Flag Code1062584 = new Flag(1062584);
	// 1062585
	public static final Flag Code1062585 = new Flag(1062585);
	// 1062586
	public static final Count Code1062586 = new Count(1062586);
	// 1062587
	public static final Count Code1062587 = new Count(1062587);
	// 1062588
	public static final Count Code1062588 = new Count(1062588);
	// 1062589
	public static final Count Code1062589 = new Count(1062589);
	// 1062590
	public static final Count Code1062590 = new Count(1062590);
	// 1062591
	public static final Count Code1062591 = new Count(1062591);
	// 1062592
	public static final Count Code1062592 = new Count(1062592);
	// 1062593
	public static final Wide Code1062593 = new Wide(1062593);
	// 1062594
	public static final Flag Code1062594 = new Flag(1062594);
	// 1062595
	public static final Index Code1062595 = new Index(1062595);
	// 1062596
	public static final Offset Code1062596 = new Offset(1062596);
	// 1062597
	public static final Index Code1062597 = new Index(1062597);
	// 1062598
	public static final Index Code1062598 = new Index(1062598);
	// 1062599
	public static final Index Code1062599 = new Index(1062599);
	// 1062600
	public static final Enum Code1062600 = new Enum(1062600);
	// 1062601
	public static final Ratio Code1062601 = new Ratio(1062601);
	// 1062602
	public static final Count Code1062602 = new Count(1062602);
	// 1062603
	public static final Offset Code1062603 = new Offset(1062603);
	// 1062604
	public static final Index Code1062604 = new Index(1062604);
	// 1062605
	public static final Offset Code1062605 = new Offset(1062605);
	// 1062606
	public static final Count Code1062606 = new Count(1062606);
	// 1062607
	public static final Count Code1062607 = new Count(1062607);
	// 1062608
	public static final Count Code1062608 = new Count(1062608);
	// 1062609
	public static final Count Code1062609 = new Count(1062609);
	// 1064576
	public static final Flag Code1064576 = new Flag(1064576);
	// 1064577
	public static final Index Code1064577 = new Index(1064577);
	// 1064578
	public static final Offset Code1064578 = new Offset(1064578);
	// 1064579
	public static final Count Code1064579 = new Count(1064579);
	// 1064580
	public static final Enum Code1064580 = new Enum(1064580);
	// 1064602
	public static final Code Code1064602 = new Code(1064602);
	// 1064603
	public static final Count Code1064603 = new Count(1064603);
	// 1064581
	public static final Index Code1064581 = new Index(1064581);
	// 1064582
	public static final Count Code1064582 = new Count(1064582);
	// 1064583
	public static final Count Code1064583 = new Count(1064583);
	// 1064584
	public static final Index Code1064584 = new Index(1064584);
	// 1064601
	public static final Count Code1064601 = new Count(1064601);
	// 1064585
	public static final Count Code1064585 = new Count(1064585);
	// 1064586
	public static final Mask Code1064586 = new Mask(1064586);
	// 1064587
	public static final Count Code1064587 = new Count(1064587);	
	// 1064588
	public static final Enum Code1064588 = new Enum(1064588);
	// 1064589
	public static final Index Code1064589 = new Index(1064589);
	// 1064590
	public static final Index Code1064590 = new Index(1064590);
	// 1064591
	public static final Offset Code1064591 = new Offset(1064591);
	// 1064592
	public static final Count Code1064592 = new Count(1064592);
	// 1064593
	public static final Flag Code1064593 = new Flag(1064593);
	// 1064594
	public static final Index Code1064594 = new Index(1064594);
	// 1064595
	public static final Index Code1064595 = new Index(1064595);
	// 1064596
	public static final Index Code1064596 = new Index(1064596);
	// 1064597
	public static final Offset Code1064597 = new Offset(1064597);
	// 1064598
	public static final Index Code1064598 = new Index(1064598);
	// 1064599
	public static final Index Code1064599 = new Index(1064599);
	// 1064600
	public static final Index Code1064600 = new Index(1064600);
	// 1065576
	public static final Index Code1065576 = new Index(1065576);
	//  1065577
	public static final Count Code1065577 = new Count(1065577);
	// 1065578
	public static final Index Code1065578 = new Index(1065578);
	// 1065579
	public static final Index Code1065579 = new Index(1065579);
	// 1065580
	public static final Count Code1065580 = new Count(1065580);
	// 1065581
	public static final Index Code1065581 = new Index(1065581);
	// 1065582
	public static final Index Code1065582 = new Index(1065582);
	// 1065583
	public static final Count Code1065583 = new Count(1065583);
	// 1065584
	public static final Count Code1065584 = new Count(1065584);
	// 1065585
	public static final Index Code1065585 = new Index(1065585);
	// 1065586
	public static final Index Code1065586 = new Index(1065586); 
	// 1066576
	public static final Index Code1066576 = new Index(1066576);
	// 1067576
	public static final Index Code1067576 = new Index(1067576);
	// 1067577
	public static final Flag Code1067577 = new Flag(1067577); 
	// 1067578
	public static final Index Code1067578 = new Index(1067578);	
	// 1067579
	public static final Index Code1067579 = new Index(1067579);	
	// 1067580
	public static final Index Code1067580 = new Index(1067580);
	// 1067581
	public static final Index Code1067581 = new Index(1067581);
	// 1067582
	public static final Index Code1067582 = new Index(1067582);
	// 1067583
	public static final Limit Code1067583 = new Limit(1067583);
	// 1068576
	public static final Index Code1068576 = new Index(1068576);
	// 1068577
	public static final Count Code1068577 = new Count(1068577);
	// 1068578
	public static final Flag Code1068578 = new Flag(1068578);
	// 1068579
	public static final Flag Code1068579 = new Flag(1068579);
	// 1069576
	public static final Index Code1069576 = new Index(1069576);
	// 1069577
	public static final Index Code1069577 = new Index(1069577);
	// 1070576
	public static final Index Code1070576 = new Index(1070576);
	// 1070577
	public static final Index Code1070577 = new Index(1070577);
	// 1070578
	public static final Index Code1070578 = new Index(1070578);
	// 1070579
	public static final Ratio Code1070579 = new Ratio(1070579);
	// 1070580
	public static final Index Code1070580 = new Index(1070580);
	// 1070581
	public static final Index Code1070581 = new Index(1070581);
	// 1070582
	public static final Index Code1070582 = new Index(1070582);
	// 1070583
	public static final Flag Code1070583 = new Flag(1070583);
	// 1070584
	public static final Index Code1070584 = new Index(1070584);
	// 1070585
	public static final Index Code1070585 = new Index(1070585);
	// 1071576
	public static final Index Code1071576 = new Index(1071576);
	// 1071577
	public static final Index Code1071577 = new Index(1071577);
	// 1071578
	public static final Index Code1071578 = new Index(1071578);
	// 1071579
	public static final Ratio Code1071579 = new Ratio(1071579);
	// 1072576
	public static final Index Code1072576 = new Index(1072576);
	// 1072577
	public static final Count Code1072577 = new Count(1072577);
	// 1072578
	public static final Index Code1072578 = new Index(1072578);
	// 1072579
	public static final Index Code1072579 = new Index(1072579);
	// 1072580
	public static final Index Code1072580 = new Index(1072580);
	// 1072581
	public static final Index Code1072581 = new Index(1072581);
	// 1072582
	public static final Index Code1072582 = new Index(1072582);
	// 1072583
	public static final Index Code1072583 = new Index(1072583);
	// 1072584
	public static final Flag Code1072584 = new Flag(1072584);
	// 1072585
	public static final Flag Code1072585 = new Flag(1072585);
	// 1072586
	public static final Flag Code1072586 = new Flag(1072586);
	// 1072587
	public static final Flag Code1072587 = new Flag(1072587);
	// 1072588
	public static final Flag Code1072588 = new Flag(1072588);
	// 1072589
	public static final Flag Code1072589 = new Flag(1072589);
	// 1072590
	public static final Flag Code1072590 = new Flag(1072590);
	// 1072591
	public static final Flag Code1072591 = new Flag(1072591);
	// 1072592
	public static final Flag Code1072592 = new Flag(1072592);	
	// 1072593
	public static final Flag Code1072593 = new Flag(1072593);
	// 1072594
	public static final Index Code1072594 = new Index(1072594);
	// 1072595
	public static final Index Code1072595 = new Index(1072595);
	// 1072596
	public static final Index Code1072596 = new Index(1072596);
	// 1072597
	public static final Index Code1072597 = new Index(1072597);
	// 1072598
	public static final Index Code1072598 = new Index(1072598);
	// 1072599
	public static final Index Code1072599 = new Index(1072599);
	// 1072600
	public static final Limit Code1072600 = new Limit(1072600);
	// 1072601
	public static final Index Code1072601 = new Index(1072601);
	// 1072602
	public static final Index Code1072602 = new Index(1072602);
	// 1072603
	public static final Index Code1072603 = new Index(1072603);
	// 1072604
	public static final Index Code1072604 = new Index(1072604);
	// 1072605
	public static final Index Code1072605 = new Index(1072605);
	// 1072608
	public static final Index Code1072608 = new Index(1072608);
	// 1072606
	public static final Flag Code1072606 = new Flag(1072606);
	// 1072607
	public static final Index Code1072607 = new Index(1072607);
	// 1073576
	public static final Flag Code1073576 = new Flag(1073576);
	// 1073577
	public static final Index Code1073577 = new Index(1073577);
	// 1073578
	public static final Index Code1073578 = new Index(1073578);
	// 1073579
	public static final Index Code1073579 = new Index(1073579);
	// 1073580
	public static final Flag Code1073580 = new Flag(1073580);
	// 1073581
	public static final Index Code1073581 = new Index(1073581);
	// 1073582
	public static final Flag Code1073582 = new Flag(1073582);
	// 1073583
	public static final Flag Code1073583 = new Flag(1073583);
	// 1073584
	public static final Flag Code1073584 = new Flag(1073584);
	// 1073585
	public static final Flag Code1073585 = new Flag(1073585);
	// 1073586
	public static final Flag Code1073586 = new Flag(1073586);
	// 1073587
	public static final Flag Code1073587 = new Flag(1073587);
	// 1073588
	public static final Flag Code1073588 = new Flag(1073588);
	// 1073589
	public static final Flag Code1073589 = new Flag(1073589);
	// 1073590
	public static final Flag Code1073590 = new Flag(1073590);
	// 1073591
	public static final Flag Code1073591 = new Flag(1073591);
	// 1073592
	public static final Flag Code1073592 = new Flag(1073592);
	// 1073593
	public static final Flag Code1073593 = new Flag(1073593);
	// 1073594
	public static final Flag Code1073594 = new Flag(1073594);
	// 1073595
	public static final Flag Code1073595 = new Flag(1073595);
	// 1073596
	public static final Flag Code1073596 = new Flag(1073596);
	// 1073597
	public static final Flag Code1073597 = new Flag(1073597);
	// 1073598
	public static final Flag Code1073598 = new Flag(1073598);
	// 1073599
	public static final Flag Code1073599 = new Flag(1073599);
	// 1073600
	public static final Flag Code1073600 = new Flag(1073600);
	// 1073601
	public static final Flag Code1073601 = new Flag(1073601);
	// 1073602
	public static final Flag Code1073602 = new Flag(1073602);
	// 1073603
	public static final Flag Code1073603 = new Flag(1073603);
	// 1073605
	public static final Flag Code1073605 = new Flag(1073605);
	// 1073606
	public static final Flag Code1073606 = new Flag(1073606);
	// 1073607
	public static final Flag Code1073607 = new Flag(1073607);
	// 1073608
	public static final Flag Code1073608 = new Flag(1073608);
	// 1073609
	public static final Flag Code1073609 = new Flag(1073609);
	// 1073610
	public static final Flag Code1073610 = new Flag(1073610);
	// 1073611
	public static final Flag Code1073611 = new Flag(1073611);
	// 1073612
	public static final Flag Code1073612 = new Flag(1073612);
	// 1073613
	public static final Flag Code1073613 = new Flag(1073613);
	// 1073614
	public static final Flag Code1073614 = new Flag(1073614);
	// 1073615
	public static final Flag Code1073615 = new Flag(1073615);
	// 1073616
	public static final Flag Code1073616 = new Flag(1073616);
	// 1073617
	public static final Flag Code1073617 = new Flag(1073617);
	// 1073618
	public static final Flag Code1073618 = new Flag(1073618);
	// 1073619
	public static final Index Code1073619 = new Index(1073619);
	// 1073620
	public static final Index Code1073620 = new Index(1073620);
	// 1073621
	public static final Index Code1073621 = new Index(1073621);
	// 1073622
	public static final Index Code1073622 = new Index(1073622);
	// 1073623
	public static final Index Code1073623 = new Index(1073623);
	// 1073624
	public static final Index Code1073624 = new Index(1073624);
	// 1073625
	public static final Index Code1073625 = new Index(1073625);
	// 1073626
	public static final Index Code1073626 = new Index(1073626);
	// 1073627
	public static final Index Code1073627 = new Index(1073627);
	// 1073628
	public static final Index Code1073628 = new Index(1073628);
	// 1073629
	public static final Index Code1073629 = new Index(1073629);
	// 1073630
	public static final Index Code1073630 = new Index(1073630);
	// 1073631
	public static final Index Code1073631 = new Index(1073631);
	// 1073632
	public static final Index Code1073632 = new Index(1073632);
	// 1073633
	public static final Index Code1073633 = new Index(1073633);
	// 1073634
	public static final Index Code1073634 = new Index(1073634);
	// 1073636
	public static final Count Code1073636 = new Count(1073636);
	// 1073637
	public static final Index Code1073637 = new Index(1073637);
	// 1073638
	public static final Limit Code1073638 = new Limit(1073638);
	// 1073639
	public static final Count Code1073639 = new Count(1073639);
	// 1073640
	public static final Index Code1073640 = new Index(1073640);
	// 1073641
	public static final Limit Code1073641 = new Limit(1073641);
	// 1073642
	public static final Count Code1073642 = new Count(1073642);
	// 1073643
	public static final Index Code1073643 = new Index(1073643);
	// 1073644
	public static final Limit Code1073644 = new Limit(1073644);
	// 1073645
	public static final Index Code1073645 = new Index(1073645);
	// 1073646
	public static final Limit Code1073646 = new Limit(1073646);
	// 1073647
	public static final Count Code1073647 = new Count(1073647);
	// 1073648
	public static final Limit Code1073648 = new Limit(1073648);
	// 1073649
	public static final Index Code1073649 = new Index(1073649);
	// 1073650
	public static final Index Code1073650 = new Index(1073650);
	// 1073651
	public static final Index Code1073651 = new Index(1073651);
	// 1073652
	public static final Flag Code1073652 = new Flag(1073652);
	// 1073653
	public static final Index Code1073653 = new Index(1073653);
	// 1073654
	public static final Index Code1073654 = new Index(1073654);
	// 1073655
	public static final Index Code1073655 = new Index(1073655);
	// 1073656
	public static final Flag Code1073656 = new Flag(1073656);
	// 1073657
	public static final Offset Code1073657 = new Offset(1073657);
	// 1073658
	public static final Flag Code1073658 = new Flag(1073658);
	// 1073659
	public static final Index Code1073659 = new Index(1073659);
	// 1073660
	public static final Index Code1073660 = new Index(1073660);
	// 1073661
	public static final Index Code1073661 = new Index(1073661);
	// 1073662
	public static final Index Code1073662 = new Index(1073662);
	// 1073663
	public static final Index Code1073663 = new Index(1073663);
	// 1073664
	public static final Index Code1073664 = new Index(1073664);
	// 1073665
	public static final Index Code1073665 = new Index(1073665);
	// 1074576
	public static final Wide Code1074576 = new Wide(1074576);
	// 1074577
	public static final Index Code1074577 = new Index(1074577);
	// 1074578
	public static final Flag Code1074578 = new Flag(1074578);
	// 1074579
	public static final Index Code1074579 = new Index(1074579);
	// 1074580
	public static final Index Code1074580 = new Index(1074580);
	// 1074582
	public static final Flag Code1074582 = new Flag(1074582);
	// 1074583
	public static final Flag Code1074583 = new Flag(1074583);
	// 1074584
	public static final Index Code1074584 = new Index(1074584);
	// 1074585
	public static final Enum Code1074585 = new Enum(1074585);
	// 1074586
	public static final Enum Code1074586 = new Enum(1074586);
	// 1074587
	public static final Index Code1074587 = new Index(1074587);
	// 1074588
	public static final Index Code1074588 = new Index(1074588);
	// 1074605
	public static final Count Code1074605 = new Count(1074605);
	// 1074589
	public static final Index Code1074589 = new Index(1074589);
	// 1074590
	public static final Index Code1074590 = new Index(1074590);
	// 1074591
	public static final Flag Code1074591 = new Flag(1074591);
	// 1074592
	public static final Offset Code1074592 = new Offset(1074592);
	// 1074593
	public static final Offset Code1074593 = new Offset(1074593);
	// 1074594
	public static final Flag Code1074594 = new Flag(1074594);
	// 1074595
	public static final Flag Code1074595 = new Flag(1074595);
	// 1074596
	public static final Flag Code1074596 = new Flag(1074596);
	// 1074597
	public static final Flag Code1074597 = new Flag(1074597);
	// 1074598
	public static final Flag Code1074598 = new Flag(1074598);
	// 1074599
	public static final Flag Code1074599 = new Flag(1074599);
	// 1074600
	public static final Flag Code1074600 = new Flag(1074600);
	// 1074601
	public static final Index Code1074601 = new Index(1074601);	
	// 1074602
	public static final Flag Code1074602 = new Flag(1074602);
	// 1074603
	public static final Count Code1074603 = new Count(1074603);
	// 1074604
	public static final Index Code1074604 = new Index(1074604);
	// 1075577
	public static final Count Code1075577 = new Count(1075577);
	// 1075578
	public static final Index Code1075578 = new Index(1075578);
	// 1075579
	public static final Index Code1075579 = new Index(1075579);
	// 1075580
	public static final Index Code1075580 = new Index(1075580);
	// 1075581
	public static final Index Code1075581 = new Index(1075581);
	// 1075582
	public static final Index Code1075582 = new Index(1075582);
	// 1075583
	public static final Flag Code1075583 = new Flag(1075583);
	// 1075584
	public static final Count Code1075584 = new Count(1075584);
	// 1075585
	public static final Count Code1075585 = new Count(1075585);
	// 1075586
	public static final Count Code1075586 = new Count(1075586);
	// 1076577
	public static final Count Code1076577 = new Count(1076577);
	// 1078576
	public static final Index Code1078576 = new Index(1078576);
	// 1078577
	public static final Flag Code1078577 = new Flag(1078577);
	// 1078578
	public static final Count Code1078578 = new Count(1078578);
	// 1078579
	public static final Index Code1078579 = new Index(1078579);
	// 1081576
	public static final Index Code1081576 = new Index(1081576);
	// 1081577
	public static final Enum Code1081577 = new Enum(1081577);
	// 1081578
	public static final Offset Code1081578= new Offset(1081578);
	// 1081579
	public static final Index Code1081579 = new Index(1081579);
	// 1082576
	public static final Index Code1082576 = new Index(1082576);
	// 1082577
	public static final Index Code1082577 = new Index(1082577);
	// 1082578
	public static final Index Code1082578 = new Index(1082578);
	// 1082579
	public static final Ratio Code1082579 = new Ratio(1082579); 
	// 1082580
	public static final Count Code1082580 = new Count(1082580);
	// 1082581
	public static final Index Code1082581 = new Index(1082581);
	// 1082582
	public static final Index Code1082582 = new Index(1082582);
	// 1082583
	public static final Index Code1082583 = new Index(1082583);
	// 1082584
	public static final Index Code1082584 = new Index(1082584);	
	// 1082585
	public static final Index Code1082585 = new Index(1082585);
	// 1082586
	public static final Index Code1082586 = new Index(1082586);
	// 1082587
	public static final Index Code1082587 = new Index(1082587);
	// 1082588
	public static final Index Code1082588 = new Index(1082588);
	// 1082589
	public static final Index Code1082589 = new Index(1082589);
	// 1082590
	public static final Index Code1082590 = new Index(1082590);
	// 1082591
	public static final Index Code1082591 = new Index(1082591);
	// 1082592
	public static final Index Code1082592 = new Index(1082592);
	// 1082593
	public static final Index Code1082593 = new Index(1082593);
	// 1082594
	public static final Index Code1082594 = new Index(1082594);
	// 1082595
	public static final Index Code1082595 = new Index(1082595);
	// 1082596
	public static final Offset Code1082596 = new Offset(1082596);
	// 1082597
	public static final Ratio Code1082597 = new Ratio(1082597);
	// 1082598
	public static final Index Code1082598 = new Index(1082598);
	// 1082599
	public static final Index Code1082599 = new Index(1082599);
	// 1082600
	public static final Index Code1082600 = new Index(1082600);
	// 1082601
	public static final Index Code1082601 = new Index(1082601);
	// 1082602
	public static final Index Code1082602 = new Index(1082602);
	// 1082603
	public static final Ratio Code1082603 = new Ratio(1082603);
	// 1082604
	public static final Index Code1082604 = new Index(1082604);
	// 1082605
	public static final Index Code1082605 = new Index(1082605);
	// 1082606
	public static final Index Code1082606 = new Index(1082606);
	// 1082607
	public static final Index Code1082607 = new Index(1082607);
	// 1083576
	public static final Enum Code1083576 = new Enum(1083576);
	// 1083577
	public static final Enum Code1083577 = new Enum(1083577);
	// 1083578
	public static final Index Code1083578 = new Index(1083578);
	// 1083579
	public static final Enum Code1083579 = new Enum(1083579);
	// 1083580
	public static final Index Code1083580 = new Index(1083580);
	// 1084576
	public static final Enum Code1084576 = new Enum(1084576);
	// 1084577
	public static final Enum Code1084577 = new Enum(1084577);
	// 1084578
	public static final Index Code1084578 = new Index(1084578);
	// 1084579
	public static final Index Code1084579 = new Index(1084579);
	// 1084580
	public static final Index Code1084580 = new Index(1084580);
	// 1084581
	public static final Index Code1084581 = new Index(1084581);
	// 1084582
	public static final Index Code1084582 = new Index(1084582);
	// 1084583
	public static final Enum Code1084583 = new Enum(1084583);
	// 1084584
	public static final Index Code1084584 = new Index(1084584);
	// 1084585
	public static final Index Code1084585 = new Index(1084585);
	// 1084586
	public static final Index Code1084586 = new Index(1084586);
	// 1084587
	public static final Index Code1084587 = new Index(1084587);
	// 1084588
	public static final Offset Code1084588 = new Offset(1084588);
	// 1085576
	public static final Index Code1085576 = new Index(1085576);
	// 1085577
	public static final Count Code1085577 = new Count(1085577);
	// 1085578
	public static final Enum Code1085578 = new Enum(1085578);
	// 1085579
	public static final Index Code1085579 = new Index(1085579);
	// 1086576
	public static final Count Code1086576 = new Count(1086576);
	// 1086577
	public static final Index Code1086577 = new Index(1086577);
	// 1086578
	public static final Index Code1086578 = new Index(1086578);
	// 1087576
	public static final Index Code1087576 = new Index(1087576);
	// 1087577
	public static final Offset Code1087577 = new Offset(1087577);
	// 1087578
	public static final Index Code1087578 = new Index(1087578);
	// 1087579
	public static final Index Code1087579 = new Index(1087579);
	// 1087580
	public static final Index Code1087580 = new Index(1087580);
	// 1087581
	public static final Index Code1087581 = new Index(1087581);
	// 1087582
	public static final Ratio Code1087582 = new Ratio(1087582);
	// 1087583
	public static final Ratio Code1087583 = new Ratio(1087583);
	// 1088576
	public static final Offset Code1088576 = new Offset(1088576); 
	// 1088577
	public static final Index Code1088577 = new Index(1088577);
	// 1089576
	public static final Index Code1089576 = new Index(1089576);
	// 1089577
	public static final Index Code1089577 = new Index(1089577);
	// 1089578
	public static final Index Code1089578 = new Index(1089578);
	// 1089579
	public static final Index Code1089579 = new Index(1089579);
	// 1089580
	public static final Count Code1089580 = new Count(1089580);
	// 1089581
	public static final Count Code1089581 = new Count(1089581);
	// 1089582
	public static final Index Code1089582 = new Index(1089582);
	// 1090576
	public static final Count Code1090576 = new Count(1090576);
	// 1090577
	public static final Index Code1090577 = new Index(1090577);
	// 1090578
	public static final Index Code1090578 = new Index(1090578);
	// 1090579
	public static final Index Code1090579 = new Index(1090579);
	// 1090580
	public static final Index Code1090580 = new Index(1090580);
	// 1090581
	public static final Index Code1090581 = new Index(1090581);
	// 1090582
	public static final Index Code1090582 = new Index(1090582);
	// 1090583
	public static final Index Code1090583 = new Index(1090583);
	// 1090584
	public static final Index Code1090584 = new Index(1090584);
	// 1091576
	public static final Enum Code1091576 = new Enum(1091576);
	// 1091577
	public static final Enum Code1091577 = new Enum(1091577);
	// 1091578
	public static final Enum Code1091578 = new Enum(1091578);
	// 1091579
	public static final Enum Code1091579 = new Enum(1091579);
	// 1091580
	public static final Index Code1091580 = new Index(1091580);
	// 1091581
	public static final Index Code1091581 = new Index(1091581);
	// 1091582
	public static final Index Code1091582 = new Index(1091582);
	// 1091583
	public static final Index Code1091583 = new Index(1091583);
	// 1091584
	public static final Index Code1091584 = new Index(1091584);
	// 1092576
	public static final Enum Code1092576 = new Enum(1092576);
	// 1092577
	public static final Enum Code1092577 = new Enum(1092577);
	// 1092578
	public static final Index Code1092578 = new Index(1092578);
	// 1092579
	public static final Index Code1092579 = new Index(1092579);
	// 1092580
	public static final Index Code1092580 = new Index(1092580);
	// 1092581
	public static final Index Code1092581 = new Index(1092581);
	// 1092582
	public static final Index Code1092582 = new Index(1092582);
	// 1092583
	public static final Count Code1092583 = new Count(1092583);
	// 1092584
	public static final Count Code1092584 = new Count(1092584);
	// 1092585
	public static final Count Code1092585 = new Count(1092585);
	// 1092586
	public static final Count Code1092586 = new Count(1092586);
	// 1093576
	public static final Index Code1093576 = new Index(1093576);
	// 1093577
	public static final Offset Code1093577 = new Offset(1093577);
	// 1093578
	public static final Count Code1093578 = new Count(1093578);
	// 1093579
	public static final Index Code1093579 = new Index(1093579);
	// 1093580
	public static final Index Code1093580 = new Index(1093580);
	// 1093581
	public static final Offset Code1093581 = new Offset(1093581);
	// 1093582
	public static final Index Code1093582 = new Index(1093582);
	// 1093583
	public static final Index Code1093583 = new Index(1093583);
	// 1093584
	public static final Index Code1093584 = new Index(1093584);
	// 1093585
	public static final Offset Code1093585 = new Offset(1093585);
	// 1093586
	public static final Mask Code1093586 = new Mask(1093586);
	// 1093587
	public static final Offset Code1093587 = new Offset(1093587);
	// 1093588
	public static final Offset Code1093588 = new Offset(1093588);
	// 1093589
	public static final Index Code1093589 = new Index(1093589);
	// 1093590
	public static final Offset Code1093590 = new Offset(1093590);
	// 1093591
	public static final Count Code1093591 = new Count(1093591);
	// 1093592
	public static final Count Code1093592 = new Count(1093592);
	// 1093593
	public static final Count Code1093593 = new Count(1093593);
	// 1093594
	public static final Count Code1093594 = new Count(1093594);
	// 1094577
	public static final Offset Code1094577 = new Offset(1094577);
	// 1094578
	public static final Count Code1094578 = new Count(1094578);
	// 1095576
	public static final Index Code1095576 = new Index(1095576);
	// 1095577
	public static final Enum Code1095577 = new Enum(1095577);
	// 1095578
	public static final Enum Code1095578 = new Enum(1095578);
	// 1097576
	public static final Flag Code1097576 = new Flag(1097576);
	// 1097577
	public static final Index Code1097577 = new Index(1097577);
	// 1097578
	public static final Count Code1097578 = new Count(1097578);
	// 1097579
	public static final Index Code1097579 = new Index(1097579);
	// 1097580
	public static final Index Code1097580 = new Index(1097580);
	// 1097581
	public static final Index Code1097581 = new Index(1097581);
	// 1097582
	public static final Index Code1097582 = new Index(1097582);
	// 1097583
	public static final Index Code1097583 = new Index(1097583);
	// 1097584
	public static final Count Code1097584 = new Count(1097584);
	// 1097585
	public static final Index Code1097585 = new Index(1097585);
	// 1097586
	public static final Index Code1097586 = new Index(1097586);
	// 1097587
	public static final Count Code1097587 = new Count(1097587);
	// 1098576
	public static final Index Code1098576 = new Index(1098576);
	// 1098577
	public static final Index Code1098577 = new Index(1098577);
	// 1098578
	public static final Index Code1098578 = new Index(1098578);
	// 1098579
	public static final Index Code1098579 = new Index(1098579);
	// 1098580
	public static final Index Code1098580 = new Index(1098580);
	// 1098581
	public static final Index Code1098581 = new Index(1098581);
	// 1098582
	public static final Index Code1098582 = new Index(1098582);
	// 1100576
	public static final Flag Code1100576 = new Flag(1100576);
	// 1100577
	public static final Count Code1100577 = new Count(1100577);
	// 1100578
	public static final Count Code1100578 = new Count(1100578);
	// 1100579
	public static final Index Code1100579 = new Index(1100579);
	// 1100580
	public static final Index Code1100580 = new Index(1100580);
	// 1100581
	public static final Mask Code1100581 = new Mask(1100581);
	// 1100582
	public static final Count Code1100582 = new Count(1100582);
	// 1102576
	public static final Enum Code1102576 = new Enum(1102576);
	// 1102577
	public static final Limit Code1102577 = new Limit(1102577);
	// 1102578
	public static final Index Code1102578 = new Index(1102578);
	// 1102579
	public static final Index Code1102579 = new Index(1102579);
	// 1103576
	public static final Index Code1103576 = new Index(1103576);
	// 1103577
	public static final Index Code1103577 = new Index(1103577);
	// 1106583
	public static final Ratio Code1106583 = new Ratio(1106583);
	
	// 1129576
	public static final Index Code1129576 = new Index(1129576);
	// 1129577
	public static final Count Code1129577 = new Count(1129577);
	// 1129578
	public static final Index Code1129578 = new Index(1129578);
	// 1129579
	public static final Index Code1129579 = new Index(1129579);
	// 1129580
	public static final Index Code1129580 = new Index(1129580);
	// 1129581
	public static final Count Code1129581 = new Count(1129581);
	// 1129582
	public static final Index Code1129582 = new Index(1129582);
	// 1129583
	public static final Count Code1129583 = new Count(1129583);
	// 1129585
	public static final Index Code1129585 = new Index(1129585);
	// 1129586
	public static final Index Code1129586 = new Index(1129586);
	
}
